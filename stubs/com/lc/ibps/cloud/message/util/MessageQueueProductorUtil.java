/**
 * Stand-in for the message server's queue producer: keeps every message it is asked to send
 * (readable through getSentMessages) and logs it, instead of putting it on a message queue.
 */
package com.lc.ibps.cloud.message.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.lc.ibps.cloud.entity.APIResult;

/**
 * 消息队列生产者：记录并打印要发送的消息。
 */
public class MessageQueueProductorUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(MessageQueueProductorUtil.class);

	private static final List<SentMessage> SENT_MESSAGES = new CopyOnWriteArrayList<>();

	/**
	 * Sends a message of the channel messageType to the receivers, with the text given or
	 * rendered from the template templateKey with vars.
	 *
	 * @param sender the sending user's id ("-1" for the system)
	 */
	public static APIResult<Void> send(String sender, String subject, String messageType, List<String> receivers, List<String> receiverGroups,
			List<String> copyReceivers, String content, String contentType, String templateKey, Map<String, Object> vars) {
		SentMessage message = new SentMessage(sender, subject, messageType, copyOf(receivers), copyOf(receiverGroups), copyOf(copyReceivers), content, contentType,
				templateKey, vars == null ? null : new HashMap<>(vars));
		SENT_MESSAGES.add(message);
		LOGGER.info("Message sent: {}", message);
		return new APIResult<>();
	}

	/**
	 * The messages sent so far, oldest first.
	 */
	public static List<SentMessage> getSentMessages() {
		return new ArrayList<>(SENT_MESSAGES);
	}

	private static List<String> copyOf(List<String> list) {
		return list == null ? null : new ArrayList<>(list);
	}

	/**
	 * 已发送的消息。
	 */
	public record SentMessage(String sender, String subject, String messageType, List<String> receivers, List<String> receiverGroups, List<String> copyReceivers,
			String content, String contentType, String templateKey, Map<String, Object> vars) {
	}
}

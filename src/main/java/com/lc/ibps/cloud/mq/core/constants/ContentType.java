package com.lc.ibps.cloud.mq.core.constants;

/**
 * 消息内容格式。
 */
public enum ContentType {
	HTML,
	TEXT,
	MARKDOWN;

	/**
	 * Inner messages and mails carry HTML, WeChat and DingTalk messages Markdown, anything else
	 * (SMS, unknown types) plain text.
	 */
	public static ContentType getByMessageType(String messageType) {
		MessageType type = MessageType.fromValue(messageType == null ? null : messageType.trim());
		if (MessageType.INNER.equals(type) || MessageType.MAIL.equals(type)) {
			return HTML;
		}
		if (MessageType.WECHAT.equals(type) || MessageType.DINGTALK.equals(type)) {
			return MARKDOWN;
		}
		return TEXT;
	}
}

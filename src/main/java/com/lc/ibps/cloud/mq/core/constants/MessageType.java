package com.lc.ibps.cloud.mq.core.constants;

/**
 * 消息渠道类型。
 */
public enum MessageType {
	INNER("inner"),
	MAIL("mail"),
	SMS("sms"),
	WECHAT("wechat"),
	DINGTALK("dingtalk");

	private final String value;

	MessageType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The type whose value is the given one (case ignored), or null.
	 */
	public static MessageType fromValue(String value) {
		for (MessageType type : values()) {
			if (type.value.equalsIgnoreCase(value)) {
				return type;
			}
		}
		return null;
	}
}

/*
 * Node handling actions, each pairing a key with a display name; fromKey maps a stored key back to
 * its constant by a linear scan.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 节点办理动作：key 为动作，value 为显示名称。
 */
public enum NodeStatus {
	AGREE("agree", "同意"),
	OPPOSE("oppose", "反对"),
	ABANDON("abandon", "弃权"),
	REJECT("reject", "驳回"),
	REJECT_TO_START("rejectToStart", "驳回到发起人"),
	SUSPEND("suspend", "挂起"),
	RECOVER("recover", "恢复"),
	END_PROCESS("endProcess", "终止");

	private final String key;
	private final String value;

	NodeStatus(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The status whose key is the given one, or null.
	 */
	public static NodeStatus fromKey(String key) {
		for (NodeStatus status : values()) {
			// The constant's key is the receiver, so a null key matches nothing and gives null
			// instead of throwing; fromKey("reject") gives REJECT, while fromKey("Reject") gives
			// null because matching is case-sensitive.
			if (status.key.equals(key)) {
				return status;
			}
		}
		return null;
	}
}

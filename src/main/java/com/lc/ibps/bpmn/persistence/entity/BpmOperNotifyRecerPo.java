/*
 * Serializable holder for one receiver of a process notification, linked to its notification
 * through notifyId. The fields are plain values with no checks, so the Y/N rule on isRead is not
 * enforced here.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.io.Serializable;

/**
 * <pre>
 * 描述：流程消息接收人 实体对象（表 bpm_oper_notify_recer）
 * </pre>
 */
public class BpmOperNotifyRecerPo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Key of this receiver row, separate from notifyId.
	 */
	private String id;
	/** 流程消息ID */
	private String notifyId;
	/** 接收人ID */
	private String receiverId;
	/** 是否已读（Y/N） */
	private String isRead;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNotifyId() {
		return notifyId;
	}

	public void setNotifyId(String notifyId) {
		this.notifyId = notifyId;
	}

	public String getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}

	public String getIsRead() {
		return isRead;
	}

	public void setIsRead(String isRead) {
		this.isRead = isRead;
	}
}

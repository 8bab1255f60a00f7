/*
 * Serializable table-row holder for one receiver of a carbon copy, linked to its copy by
 * circulateId and carrying the receiver, a read flag and a tenant. BpmCirculateRecerPo extends it
 * without adding fields.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.io.Serializable;

/**
 * <pre>
 * 描述：流程抄送接收人 表对象（表 bpm_circulate_recer）
 * </pre>
 */
public class BpmCirculateRecerTbl implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	/** 抄送ID */
	private String circulateId;
	/** 接收人ID */
	private String receiverId;
	/** 是否已读（Y/N） */
	private String isRead;
	/** 租户ID */
	private String tenantId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCirculateId() {
		return circulateId;
	}

	public void setCirculateId(String circulateId) {
		this.circulateId = circulateId;
	}

	public String getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}

	/**
	 * The circulate repository's isRead returns this value unchanged for the user's first matching
	 * row.
	 */
	public String getIsRead() {
		return isRead;
	}

	public void setIsRead(String isRead) {
		this.isRead = isRead;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
}

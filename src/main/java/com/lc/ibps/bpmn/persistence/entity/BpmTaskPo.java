/*
 * Serializable row of a process task as read by the task query mapper, whose get can lock the row
 * while the repository is in for-update mode. The fields are plain values, and the class enforces
 * none of the status values its description lists.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 流程任务（表 bpm_task）：status 为 normal、suspend 或 completed。
 */
public class BpmTaskPo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String subject;
	private String nodeId;
	private String procDefId;
	private String procInstId;
	private String status;
	/**
	 * Mutable Date that the getter returns as the same object; null until set.
	 */
	private Date endTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	public String getProcInstId() {
		return procInstId;
	}

	public void setProcInstId(String procInstId) {
		this.procInstId = procInstId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
}

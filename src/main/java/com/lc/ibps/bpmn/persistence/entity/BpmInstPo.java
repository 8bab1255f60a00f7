/*
 * Serializable process-instance row that also serves as an IBpmProcInst, with the getters marked
 * @Override implementing that interface and the rest being plain properties. Status, definition
 * key and parent fields are stored as given, with no checks, and nothing here keeps them
 * consistent with each other.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.io.Serializable;

import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;

/**
 * 流程实例（表 bpm_inst）：status 为 running 或 end。
 */
public class BpmInstPo implements IBpmProcInst, Serializable {
	/**
	 * Fixed serial version, so serialized instances stay compatible while the fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String subject;
	private String procDefId;
	private String procDefKey;
	private String procDefName;
	private String bizKey;
	private String status;
	private String createBy;
	/**
	 * Kept apart from id; both are exposed through IBpmProcInst, so callers must not mix the two.
	 */
	private String bpmnInstId;
	private String parentInstId;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	@Override
	public String getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	public String getProcDefKey() {
		return procDefKey;
	}

	public void setProcDefKey(String procDefKey) {
		this.procDefKey = procDefKey;
	}

	public String getProcDefName() {
		return procDefName;
	}

	public void setProcDefName(String procDefName) {
		this.procDefName = procDefName;
	}

	public String getBizKey() {
		return bizKey;
	}

	public void setBizKey(String bizKey) {
		this.bizKey = bizKey;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String getCreateBy() {
		return createBy;
	}

	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}

	@Override
	public String getBpmnInstId() {
		return bpmnInstId;
	}

	public void setBpmnInstId(String bpmnInstId) {
		this.bpmnInstId = bpmnInstId;
	}

	public String getParentInstId() {
		return parentInstId;
	}

	public void setParentInstId(String parentInstId) {
		this.parentInstId = parentInstId;
	}
}

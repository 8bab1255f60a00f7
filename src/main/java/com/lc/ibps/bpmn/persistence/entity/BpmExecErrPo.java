package com.lc.ibps.bpmn.persistence.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 异步任务执行记录（表 bpm_exec_err）：每个任务一条，等待、执行中、失败状态更新同一条记录。
 * 记录带有重放办理所需的信息；其参数（bpmExecParamsPo）另存于 bpm_exec_params。
 */
public class BpmExecErrPo implements Serializable {
	private static final long serialVersionUID = 1L;
	/** equal to the task id for task records, so every state of a task updates one record */
	private String id;
	/** kind of request: "task" for task actions */
	private String errType;
	private String taskId;
	private String proInstId;
	private String procDefId;
	private String nodeId;
	/** business data id (business key) */
	private String busiDataId;
	private String actionType;
	private String backHandMode;
	private String destination;
	private String subject;
	/** a BpmnAsyncStatus value */
	private String status;
	/** how many times the record has been scheduled for a retry */
	private int repeatTimes;
	/** the cause and stack of a failure */
	private String retMsg;
	private String ip;
	/** JSON with the creator's account: {"account": ...} */
	private String attrData;
	private String tenantId;
	private String createBy;
	/** creation time; for a scheduled retry, the time of the next run */
	private Date createTime;
	/** The record's parameters, saved with it (not a column). */
	private BpmExecParamsPo bpmExecParamsPo;
	/** When the record was built (System.nanoTime()); 0 for a record read from the table. */
	private transient long builtAt;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getErrType() {
		return errType;
	}

	public void setErrType(String errType) {
		this.errType = errType;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getProInstId() {
		return proInstId;
	}

	public void setProInstId(String proInstId) {
		this.proInstId = proInstId;
	}

	public String getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getBusiDataId() {
		return busiDataId;
	}

	public void setBusiDataId(String busiDataId) {
		this.busiDataId = busiDataId;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getBackHandMode() {
		return backHandMode;
	}

	public void setBackHandMode(String backHandMode) {
		this.backHandMode = backHandMode;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getRepeatTimes() {
		return repeatTimes;
	}

	public void setRepeatTimes(int repeatTimes) {
		this.repeatTimes = repeatTimes;
	}

	public String getRetMsg() {
		return retMsg;
	}

	public void setRetMsg(String retMsg) {
		this.retMsg = retMsg;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getAttrData() {
		return attrData;
	}

	public void setAttrData(String attrData) {
		this.attrData = attrData;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getCreateBy() {
		return createBy;
	}

	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public BpmExecParamsPo getBpmExecParamsPo() {
		return bpmExecParamsPo;
	}

	public void setBpmExecParamsPo(BpmExecParamsPo bpmExecParamsPo) {
		this.bpmExecParamsPo = bpmExecParamsPo;
	}

	public long getBuiltAt() {
		return builtAt;
	}

	public void setBuiltAt(long builtAt) {
		this.builtAt = builtAt;
	}
}

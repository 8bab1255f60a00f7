/*
 * Carries the data for starting one process instance: the definition, subject, business key and
 * data, the starting user and account, tenant, caller IP and process variables. It is a plain
 * Serializable holder with no logic of its own.
 */
package com.lc.ibps.bpmn.api.cmd;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 流程启动命令：启动的定义、业务数据、发起人与流程变量。
 */
public class ProcInstCmd implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Id of the instance being started. The execution record of the start request is keyed by
	 * it, so every state of one request updates the same record.
	 */
	private String instId;
	private String procDefId;
	private String subject;
	private String businessKey;
	private String busData;
	private String curUser;
	private String curAccount;
	private String tenantId;
	private String optIp;
	/**
	 * Starts as an empty map, so getVariables is non-null until setVariables is called;
	 * setVariables stores the given map itself, so later changes by the caller show through here.
	 */
	private Map<String, Object> variables = new HashMap<>();

	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public String getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public String getBusData() {
		return busData;
	}

	public void setBusData(String busData) {
		this.busData = busData;
	}

	public String getCurUser() {
		return curUser;
	}

	public void setCurUser(String curUser) {
		this.curUser = curUser;
	}

	public String getCurAccount() {
		return curAccount;
	}

	public void setCurAccount(String curAccount) {
		this.curAccount = curAccount;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getOptIp() {
		return optIp;
	}

	public void setOptIp(String optIp) {
		this.optIp = optIp;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}
}

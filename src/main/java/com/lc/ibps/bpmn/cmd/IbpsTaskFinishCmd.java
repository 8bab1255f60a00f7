/*
 * Mutable command for finishing a task, implementing TaskFinishCmd and ActionCmd: it holds one
 * task or a batch of task ids, the acting user, approval data, routing choices, form and business
 * data, two variable maps, and the caller's logging and request context. Process variables and
 * transit variables are separate HashMaps: getVariable and addVariable use variables, while
 * getTransitVars, addTransitVars and putTransitVars use transitVars. Both maps start empty.
 * setVariables replaces the map outright, so passing null makes getVariable and addVariable throw
 * NullPointerException.
 */
package com.lc.ibps.bpmn.cmd;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.springframework.web.context.request.RequestAttributes;

import com.lc.ibps.bpmn.api.cmd.TaskFinishCmd;

/**
 * 任务办理命令：办理人、意见、变量、业务数据以及发起请求的上下文。
 */
public class IbpsTaskFinishCmd implements TaskFinishCmd, Serializable {
	/**
	 * Fixed stream id for Java serialization; the transient request attributes are not written to
	 * the stream.
	 */
	private static final long serialVersionUID = 1L;
	private String taskId;
	private String taskIds;
	private String curUser;
	private String curUserName;
	private String curAccount;
	/**
	 * Primitive, so a command that never sets this flag is not a super user.
	 */
	private boolean superUser;
	private String optIp;
	private String signature;
	private String tenantId;
	/**
	 * Boxed, so an unset version stays null instead of 0.
	 */
	private Integer version;
	private String jumpType;
	private String nodeUsers;
	private String triggerMultiInstance;
	private String triggerUsers;
	private String backHandMode;
	private String directHandlerSign;
	/**
	 * Created eagerly so addVariable works on a fresh command; setVariables stores the given map
	 * itself, so the caller and this command share later changes.
	 */
	private Map<String, Object> variables = new HashMap<>();
	/**
	 * Defaults to false, so form validation is not skipped unless this is set.
	 */
	private boolean skipFormValidation;
	private String actionName;
	private String actionAlias;
	private String destination;
	private String approvalOpinion;
	private String opinionIdentity;
	private String formOptions;
	private String dataMode;
	private String businessKey;
	private String busData;
	/**
	 * Holds values for the current action only, kept apart from variables; BpmTaskIdentityUtil
	 * reads a map from node id to user list from it under BPM_NODE_USERS.
	 */
	private Map<String, Object> transitVars = new HashMap<>();
	/**
	 * Null until setMDC is called; the same map is stored and returned.
	 */
	private Map<String, String> mdc;
	/**
	 * The caller's request; not serialized, so copies share it.
	 */
	private transient RequestAttributes servletRequestAttributes;

	@Override
	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	@Override
	public String getTaskIds() {
		return taskIds;
	}

	public void setTaskIds(String taskIds) {
		this.taskIds = taskIds;
	}

	@Override
	public String getCurUser() {
		return curUser;
	}

	public void setCurUser(String curUser) {
		this.curUser = curUser;
	}

	public String getCurUserName() {
		return curUserName;
	}

	public void setCurUserName(String curUserName) {
		this.curUserName = curUserName;
	}

	public String getCurAccount() {
		return curAccount;
	}

	public void setCurAccount(String curAccount) {
		this.curAccount = curAccount;
	}

	public boolean isSuperUser() {
		return superUser;
	}

	public void setSuperUser(boolean superUser) {
		this.superUser = superUser;
	}

	public String getOptIp() {
		return optIp;
	}

	public void setOptIp(String optIp) {
		this.optIp = optIp;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getJumpType() {
		return jumpType;
	}

	public void setJumpType(String jumpType) {
		this.jumpType = jumpType;
	}

	public String getNodeUsers() {
		return nodeUsers;
	}

	public void setNodeUsers(String nodeUsers) {
		this.nodeUsers = nodeUsers;
	}

	public String getTriggerMultiInstance() {
		return triggerMultiInstance;
	}

	public void setTriggerMultiInstance(String triggerMultiInstance) {
		this.triggerMultiInstance = triggerMultiInstance;
	}

	public String getTriggerUsers() {
		return triggerUsers;
	}

	public void setTriggerUsers(String triggerUsers) {
		this.triggerUsers = triggerUsers;
	}

	public String getBackHandMode() {
		return backHandMode;
	}

	public void setBackHandMode(String backHandMode) {
		this.backHandMode = backHandMode;
	}

	public String getDirectHandlerSign() {
		return directHandlerSign;
	}

	public void setDirectHandlerSign(String directHandlerSign) {
		this.directHandlerSign = directHandlerSign;
	}

	/**
	 * Returns the live map, so a put through it acts like addVariable.
	 */
	@Override
	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}

	public boolean isSkipFormValidation() {
		return skipFormValidation;
	}

	public void setSkipFormValidation(boolean skipFormValidation) {
		this.skipFormValidation = skipFormValidation;
	}

	@Override
	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getActionAlias() {
		return actionAlias;
	}

	public void setActionAlias(String actionAlias) {
		this.actionAlias = actionAlias;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	@Override
	public String getApprovalOpinion() {
		return approvalOpinion;
	}

	public void setApprovalOpinion(String approvalOpinion) {
		this.approvalOpinion = approvalOpinion;
	}

	public String getOpinionIdentity() {
		return opinionIdentity;
	}

	public void setOpinionIdentity(String opinionIdentity) {
		this.opinionIdentity = opinionIdentity;
	}

	public String getFormOptions() {
		return formOptions;
	}

	public void setFormOptions(String formOptions) {
		this.formOptions = formOptions;
	}

	public String getDataMode() {
		return dataMode;
	}

	public void setDataMode(String dataMode) {
		this.dataMode = dataMode;
	}

	@Override
	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	@Override
	public String getBusData() {
		return busData;
	}

	public void setBusData(String busData) {
		this.busData = busData;
	}

	/**
	 * Reads process variables only; gives null both for a missing key and for a key mapped to
	 * null.
	 */
	@Override
	public Object getVariable(String key) {
		return variables.get(key);
	}

	/**
	 * Replaces any earlier value under the same key, in the map that getVariables returns.
	 */
	@Override
	public void addVariable(String key, Object value) {
		variables.put(key, value);
	}

	@Override
	public Object getTransitVars(String key) {
		return transitVars.get(key);
	}

	/**
	 * Returns the live transit map, not a copy, so writes through it reach this command.
	 */
	public Map<String, Object> getTransitVars() {
		return transitVars;
	}

	/**
	 * Writes to transitVars only; the value never appears in getVariables.
	 */
	@Override
	public void addTransitVars(String key, Object value) {
		transitVars.put(key, value);
	}

	/**
	 * Merges into the existing map, with vars winning on shared keys: {a=1} merged with {a=2, b=3}
	 * gives {a=2, b=3}. A null vars throws NullPointerException.
	 */
	public void putTransitVars(Map<String, Object> vars) {
		transitVars.putAll(vars);
	}

	public Map<String, String> getMDC() {
		return mdc;
	}

	public void setMDC(Map<String, String> mdc) {
		this.mdc = mdc;
	}

	/**
	 * The field is transient, so a command rebuilt by Java deserialization returns null here until
	 * the attributes are set again.
	 */
	public RequestAttributes getServletRequestAttributes() {
		return servletRequestAttributes;
	}

	public void setServletRequestAttributes(RequestAttributes servletRequestAttributes) {
		this.servletRequestAttributes = servletRequestAttributes;
	}
}

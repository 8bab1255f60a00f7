/*
 * Serializable holder for one node action setting row, returned by the action setting repository's
 * findByExecute. The fields are plain values with no checks, so any rule about settingType,
 * strategy codes or sn order is kept by the code that reads them.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.io.Serializable;

/**
 * 流程节点动作数据定义：表 bpm_define_action_setting 的一行。
 *
 * <pre>
 * settingType：prevHandler、postHandler、createScript、completeScript、startScript、endScript 之一；
 * actionName：动作（按钮）名，为空时对该节点的所有动作生效；
 * strategy：执行策略代码，insert、update、delete、insertOrUpdate、execute 之一，
 *           对应 bean "&lt;strategy&gt;BpmActionSettingStrategy"；
 * defJson：策略的定义（JSON），读成以 BpmActionSettingStrategy.KEY_* 为键的 Map；
 * sn：同一节点、同一类型的定义按 sn 升序执行。
 * </pre>
 */
public class BpmDefineActionSettingPo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String procDefId;
	private String nodeId;
	private String settingType;
	private String actionName;
	private String strategy;
	/**
	 * Raw JSON text; nothing here parses or validates it.
	 */
	private String defJson;
	/**
	 * Boxed, so it can be null when unset; unboxing it in an order comparison would then throw a
	 * NullPointerException.
	 */
	private Integer sn;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getSettingType() {
		return settingType;
	}

	public void setSettingType(String settingType) {
		this.settingType = settingType;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getStrategy() {
		return strategy;
	}

	public void setStrategy(String strategy) {
		this.strategy = strategy;
	}

	public String getDefJson() {
		return defJson;
	}

	public void setDefJson(String defJson) {
		this.defJson = defJson;
	}

	public Integer getSn() {
		return sn;
	}

	public void setSn(Integer sn) {
		this.sn = sn;
	}
}

/*
 * Serializable holder for one signature setting row, keyed by id and scoped to a process
 * definition and a node. The signature repository returns lists of these by definition, or by
 * definition and node.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.io.Serializable;

/**
 * <pre>
 * 描述：会签设置 实体对象（表 bpm_signature）
 * </pre>
 */
public class BpmSignaturePo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	/** 流程定义ID */
	private String defId;
	/** 节点ID */
	private String nodeId;
	/** 签名类型 */
	private String type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDefId() {
		return defId;
	}

	public void setDefId(String defId) {
		this.defId = defId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}

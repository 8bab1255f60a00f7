/*
 * Plain serializable carrier for one carbon-copy record of a process instance: engine and platform
 * ids, the node, the sender, the message text in plain and HTML form, its receiver rows and a few
 * display values. The ten-argument constructor fills every stored field and assigns a fresh id.
 * The no-argument one leaves everything null for a mapper or caller to fill through setters.
 * Nothing here checks or links the values, and the receiver list and display fields are set only
 * through setters.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.id.UniqueIdUtil;

import java.io.Serializable;
import java.util.List;

/**
 * <pre>
 * 描述：流程抄送 实体对象（表 bpm_circulate），带接收人列表和展示字段
 * </pre>
 */
public class BpmCirculatePo implements Serializable {

	/**
	 * Fixed serial version, so serialized copies stay compatible while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Primary key: null after the no-argument constructor until set, a generated id after the
	 * ten-argument one.
	 */
	private String id;
	/** 引擎流程定义ID */
	private String bpmnDefId;
	/** 引擎流程实例ID */
	private String bpmnInstId;
	/** 流程定义ID */
	private String procDefId;
	/** 流程实例ID */
	private String instId;
	/** 节点ID */
	private String nodeId;
	/** 抄送人 */
	private String notifier;
	/** 标题 */
	private String title;
	/** 模板类型 */
	private String type;
	/** 文本内容 */
	private String content;
	/** HTML内容 */
	private String htmlContent;
	/** 接收人列表 */
	private List<BpmCirculateRecerPo> bpmCirculateRecerPoList;

	/** 展示字段：是否已读 */
	private String isRead;
	/** 展示字段：抄送人名称 */
	private String notifierName;
	/** 展示字段：节点名称 */
	private String nodeName;
	/** 展示字段：流程定义名称 */
	private String procDefName;

	/**
	 * Leaves every field null, including the receiver list, so getBpmCirculateRecerPoList may
	 * return null.
	 */
	public BpmCirculatePo() {
	}

	/**
	 * A new carbon copy with a generated id.
	 */
	public BpmCirculatePo(String bpmnDefId, String bpmnInstId, String procDefId, String instId, String nodeId,
			String notifier, String title, String type, String content, String htmlContent) {
		// A new id is drawn on each call, so two copies built from the same arguments still get
		// distinct keys; the receiver list and display fields stay null.
		this.id = UniqueIdUtil.getId();
		this.bpmnDefId = bpmnDefId;
		this.bpmnInstId = bpmnInstId;
		this.procDefId = procDefId;
		this.instId = instId;
		this.nodeId = nodeId;
		this.notifier = notifier;
		this.title = title;
		this.type = type;
		this.content = content;
		this.htmlContent = htmlContent;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBpmnDefId() {
		return bpmnDefId;
	}

	public void setBpmnDefId(String bpmnDefId) {
		this.bpmnDefId = bpmnDefId;
	}

	public String getBpmnInstId() {
		return bpmnInstId;
	}

	public void setBpmnInstId(String bpmnInstId) {
		this.bpmnInstId = bpmnInstId;
	}

	public String getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNotifier() {
		return notifier;
	}

	public void setNotifier(String notifier) {
		this.notifier = notifier;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getHtmlContent() {
		return htmlContent;
	}

	public void setHtmlContent(String htmlContent) {
		this.htmlContent = htmlContent;
	}

	/**
	 * Returns the field's own list reference, so changes made through it show in this object; null
	 * until set.
	 */
	public List<BpmCirculateRecerPo> getBpmCirculateRecerPoList() {
		return bpmCirculateRecerPoList;
	}

	public void setBpmCirculateRecerPoList(List<BpmCirculateRecerPo> bpmCirculateRecerPoList) {
		this.bpmCirculateRecerPoList = bpmCirculateRecerPoList;
	}

	/**
	 * Display value outside the constructor; null unless a reader sets it.
	 */
	public String getIsRead() {
		return isRead;
	}

	public void setIsRead(String isRead) {
		this.isRead = isRead;
	}

	public String getNotifierName() {
		return notifierName;
	}

	public void setNotifierName(String notifierName) {
		this.notifierName = notifierName;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getProcDefName() {
		return procDefName;
	}

	public void setProcDefName(String procDefName) {
		this.procDefName = procDefName;
	}
}

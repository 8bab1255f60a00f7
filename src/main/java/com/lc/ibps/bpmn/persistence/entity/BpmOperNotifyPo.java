/*
 * Serializable holder for one process notification: its definition, instance and node, the sender,
 * its title and content, the creation time, and the list of its receivers. The receiver list stays
 * null until a setter fills it, which the notify repository's loadCascade is contracted to do. The
 * fields carry no checks.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * <pre>
 * 描述：流程消息 实体对象（表 bpm_oper_notify），带接收人列表
 * </pre>
 */
public class BpmOperNotifyPo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	/** 流程定义ID */
	private String procDefId;
	/** 流程实例ID */
	private String procInstId;
	/** 节点ID */
	private String nodeId;
	/** 通知人 */
	private String notifier;
	/** 标题 */
	private String title;
	/** 内容 */
	private String content;
	/** 创建时间 */
	private Date createTime;
	/** 接收人列表（loadCascade 填充） */
	private List<BpmOperNotifyRecerPo> bpmOperNotifyRecerPoList;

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

	public String getProcInstId() {
		return procInstId;
	}

	public void setProcInstId(String procInstId) {
		this.procInstId = procInstId;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/**
	 * Returns the held list itself, null before loadCascade or a setter fills it.
	 */
	public List<BpmOperNotifyRecerPo> getBpmOperNotifyRecerPoList() {
		return bpmOperNotifyRecerPoList;
	}

	public void setBpmOperNotifyRecerPoList(List<BpmOperNotifyRecerPo> bpmOperNotifyRecerPoList) {
		this.bpmOperNotifyRecerPoList = bpmOperNotifyRecerPoList;
	}
}

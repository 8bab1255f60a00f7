/*
 * Serializable row of the per-user task list that copies instance, definition, task and node
 * values next to the assignee. The task list query mapper fills it with select *. Several rows can
 * share a taskId, even for one assignee, which is why that mapper's single-row reads sort by id
 * and take the first.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.io.Serializable;

/**
 * One row of a user's task list (bpm_task_list): a task of an instance assigned to one user.
 */
public class BpmTaskListPo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Row key; the mapper's single-row reads pick the lowest id among matches, so the order of
	 * these keys decides which row is "first".
	 */
	private String id;
	private String dataId;
	private String procDefId;
	private String procDefKey;
	private String procDefName;
	private String instId;
	private String instSubject;
	private String instStatus;
	/**
	 * Not unique in the table; combine it with assigner to find one user's row of a task.
	 */
	private String taskId;
	private String taskStatus;
	private String nodeId;
	private String nodeName;
	/**
	 * Text flag, not a boolean; its values are not checked here.
	 */
	private String locked;
	/**
	 * User id that the mapper's assigner filters compare against, both the single value and the IN
	 * list.
	 */
	private String assigner;
	private String assignType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}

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

	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public String getInstSubject() {
		return instSubject;
	}

	public void setInstSubject(String instSubject) {
		this.instSubject = instSubject;
	}

	public String getInstStatus() {
		return instStatus;
	}

	public void setInstStatus(String instStatus) {
		this.instStatus = instStatus;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskStatus() {
		return taskStatus;
	}

	public void setTaskStatus(String taskStatus) {
		this.taskStatus = taskStatus;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getLocked() {
		return locked;
	}

	public void setLocked(String locked) {
		this.locked = locked;
	}

	public String getAssigner() {
		return assigner;
	}

	public void setAssigner(String assigner) {
		this.assigner = assigner;
	}

	public String getAssignType() {
		return assignType;
	}

	public void setAssignType(String assignType) {
		this.assignType = assignType;
	}

}

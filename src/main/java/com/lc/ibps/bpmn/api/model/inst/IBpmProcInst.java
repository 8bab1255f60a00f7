/*
 * Read-only view of an instance: id, subject, definition, engine instance id and creator.
 */
package com.lc.ibps.bpmn.api.model.inst;

/**
 * 流程实例。
 */
public interface IBpmProcInst {

	String getId();

	String getSubject();

	String getProcDefId();

	String getBpmnInstId();

	String getCreateBy();
}

package com.lc.ibps.bpmn.api.model.delegate;

/**
 * 引擎交来的任务。
 */
public interface BpmDelegateTask {

	String getId();

	/**
	 * The id of the task's node.
	 */
	String getTaskDefinitionKey();

	String getName();
}

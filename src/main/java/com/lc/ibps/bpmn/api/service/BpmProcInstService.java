package com.lc.ibps.bpmn.api.service;

/**
 * 流程实例服务：恢复挂起的任务。
 */
public interface BpmProcInstService {

	/**
	 * Makes a suspended task active again; fails when the task does not exist or is not suspended.
	 */
	void recoverTask(String taskId);
}

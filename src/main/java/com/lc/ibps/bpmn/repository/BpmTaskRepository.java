package com.lc.ibps.bpmn.repository;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;

/**
 * 流程任务仓库。
 */
public interface BpmTaskRepository {

	BpmTaskPo get(String id);

	/**
	 * Until removeForUpdate, this thread's reads lock the task rows they read.
	 */
	void setForUpdate();

	void removeForUpdate();
}

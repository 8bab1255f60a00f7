/*
 * Repository contract that fetches one asynchronous execution record by its id.
 */
package com.lc.ibps.bpmn.repository;

import com.lc.ibps.bpmn.persistence.entity.BpmExecErrPo;

/**
 * 异步任务执行记录仓库。
 */
public interface BpmExecErrRepository {

	BpmExecErrPo get(String id);
}

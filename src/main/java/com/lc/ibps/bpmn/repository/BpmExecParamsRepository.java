package com.lc.ibps.bpmn.repository;

import com.lc.ibps.bpmn.persistence.entity.BpmExecParamsPo;

/**
 * 异步任务执行参数仓库。
 */
public interface BpmExecParamsRepository {

	/**
	 * The parameters of the execution record with the id, or null.
	 */
	BpmExecParamsPo getByMainId(String mainId);
}

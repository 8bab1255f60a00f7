/*
 * Repository contract that fetches one process instance row by its id.
 */
package com.lc.ibps.bpmn.repository;

import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;

/**
 * 流程实例仓库。
 */
public interface BpmInstRepository {

	BpmInstPo get(String id);
}

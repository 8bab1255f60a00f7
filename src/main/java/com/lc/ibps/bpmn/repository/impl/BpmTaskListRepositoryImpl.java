/*
 * Looks up the per-user task list rows. The AbstractRepository base gets the injected query DAO
 * and persistence class. Three lookups by task id, by task and user, and by task and several users
 * pass their arguments straight to the DAO. Only the multi-user lookup checks its input first.
 */
package com.lc.ibps.bpmn.repository.impl;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmTaskList;
import com.lc.ibps.bpmn.persistence.dao.BpmTaskListQueryDao;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskListPo;
import com.lc.ibps.bpmn.repository.BpmTaskListRepository;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Reads the per-user task list rows through the query DAO.
 */
@Repository
public class BpmTaskListRepositoryImpl extends AbstractRepository<String, BpmTaskListPo, BpmTaskList> implements BpmTaskListRepository {

	/**
	 * Set once by Spring through the setter; each lookup below goes through it.
	 */
	private BpmTaskListQueryDao bpmTaskListQueryDao;

	@Autowired
	public void setBpmTaskListQueryDao(BpmTaskListQueryDao bpmTaskListQueryDao) {
		this.bpmTaskListQueryDao = bpmTaskListQueryDao;
	}

	public Class<BpmTaskListPo> getPoClass() {
		return BpmTaskListPo.class;
	}

	protected IQueryDao<String, BpmTaskListPo> getQueryDao() {
		return bpmTaskListQueryDao;
	}

	/**
	 * Which row counts as first is decided by the DAO query, not here.
	 */
	@Override
	public BpmTaskListPo getByTaskIdOfFirst(String taskId) {
		return bpmTaskListQueryDao.getByTaskIdOfFirst(taskId);
	}

	@Override
	public BpmTaskListPo getByTaskIdUserId(String taskId, String userId) {
		return bpmTaskListQueryDao.getByTaskIdUserId(taskId, userId);
	}

	@Override
	public List<BpmTaskListPo> findByTaskIdUserIds(String taskId, List<String> userIds) {
		// A null or empty user list returns at once without a query. The result is the immutable
		// Collections.emptyList, so callers must not add to it.
		if (BeanUtils.isEmpty(userIds))
			return Collections.emptyList();
		return bpmTaskListQueryDao.findByTaskIdUserIds(taskId, userIds);
	}

}

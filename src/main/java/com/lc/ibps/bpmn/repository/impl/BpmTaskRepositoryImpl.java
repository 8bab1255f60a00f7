/*
 * Looks up process task rows, using the persistence type as the domain type. It gives the
 * AbstractRepository base the injected query DAO and the persistence class it maps to.
 */
package com.lc.ibps.bpmn.repository.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.dao.BpmTaskQueryDao;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/**
 * 流程任务仓库实现。
 */
@Repository
public class BpmTaskRepositoryImpl extends AbstractRepository<String, BpmTaskPo, BpmTaskPo> implements BpmTaskRepository {

	/**
	 * Returned by getQueryDao; null until Spring calls the setter.
	 */
	private BpmTaskQueryDao bpmTaskQueryDao;

	@Autowired
	public void setBpmTaskQueryDao(BpmTaskQueryDao bpmTaskQueryDao) {
		this.bpmTaskQueryDao = bpmTaskQueryDao;
	}

	public Class<BpmTaskPo> getPoClass() {
		return BpmTaskPo.class;
	}

	protected IQueryDao<String, BpmTaskPo> getQueryDao() {
		return bpmTaskQueryDao;
	}
}

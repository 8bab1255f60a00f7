/*
 * Looks up stored BpmExecErr records, keyed by String ids. It gives the AbstractRepository base
 * two things: the query DAO, which arrives by setter injection, and the persistence class it maps
 * to.
 */
package com.lc.ibps.bpmn.repository.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmExecErr;
import com.lc.ibps.bpmn.persistence.dao.BpmExecErrQueryDao;
import com.lc.ibps.bpmn.persistence.entity.BpmExecErrPo;
import com.lc.ibps.bpmn.repository.BpmExecErrRepository;

/**
 * 异步任务执行记录仓库实现。
 */
@Repository
public class BpmExecErrRepositoryImpl extends AbstractRepository<String, BpmExecErrPo, BpmExecErr> implements BpmExecErrRepository {

	/**
	 * Null until Spring calls the setter below, and getQueryDao hands back whatever is held here.
	 */
	private BpmExecErrQueryDao bpmExecErrQueryDao;

	@Autowired
	public void setBpmExecErrQueryDao(BpmExecErrQueryDao bpmExecErrQueryDao) {
		this.bpmExecErrQueryDao = bpmExecErrQueryDao;
	}

	public Class<BpmExecErrPo> getPoClass() {
		return BpmExecErrPo.class;
	}

	protected IQueryDao<String, BpmExecErrPo> getQueryDao() {
		return bpmExecErrQueryDao;
	}
}

/*
 * Looks up execution parameter rows, using the persistence type as the domain type. It hands the
 * AbstractRepository base its query DAO and persistence class, and adds a lookup by main id that
 * goes straight to the DAO.
 */
package com.lc.ibps.bpmn.repository.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.dao.BpmExecParamsQueryDao;
import com.lc.ibps.bpmn.persistence.entity.BpmExecParamsPo;
import com.lc.ibps.bpmn.repository.BpmExecParamsRepository;

/**
 * 异步任务执行参数仓库实现。
 */
@Repository
public class BpmExecParamsRepositoryImpl extends AbstractRepository<String, BpmExecParamsPo, BpmExecParamsPo> implements BpmExecParamsRepository {

	/**
	 * Injected through the setter; until then both getQueryDao and getByMainId work on null.
	 */
	private BpmExecParamsQueryDao bpmExecParamsQueryDao;

	@Autowired
	public void setBpmExecParamsQueryDao(BpmExecParamsQueryDao bpmExecParamsQueryDao) {
		this.bpmExecParamsQueryDao = bpmExecParamsQueryDao;
	}

	public Class<BpmExecParamsPo> getPoClass() {
		return BpmExecParamsPo.class;
	}

	protected IQueryDao<String, BpmExecParamsPo> getQueryDao() {
		return bpmExecParamsQueryDao;
	}

	/**
	 * Passes the main id to the DAO unchanged and returns its single result as is.
	 */
	@Override
	public BpmExecParamsPo getByMainId(String mainId) {
		return bpmExecParamsQueryDao.getByMainId(mainId);
	}
}

/*
 * Looks up process instance rows, using the persistence type as the domain type. It gives the
 * AbstractRepository base the injected query DAO and the persistence class it maps to.
 */
package com.lc.ibps.bpmn.repository.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.dao.BpmInstQueryDao;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;

/**
 * 流程实例仓库实现。
 */
@Repository
public class BpmInstRepositoryImpl extends AbstractRepository<String, BpmInstPo, BpmInstPo> implements BpmInstRepository {

	/**
	 * Held only for getQueryDao; it stays null until Spring calls the setter.
	 */
	private BpmInstQueryDao bpmInstQueryDao;

	@Autowired
	public void setBpmInstQueryDao(BpmInstQueryDao bpmInstQueryDao) {
		this.bpmInstQueryDao = bpmInstQueryDao;
	}

	public Class<BpmInstPo> getPoClass() {
		return BpmInstPo.class;
	}

	protected IQueryDao<String, BpmInstPo> getQueryDao() {
		return bpmInstQueryDao;
	}
}

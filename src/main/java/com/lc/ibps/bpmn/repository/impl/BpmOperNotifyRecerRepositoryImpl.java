/*
 * Repository for receiver records of process messages. It hands the generic AbstractRepository its
 * entity class and receiver query DAO, and adds a lookup of all receivers that belong to one
 * message through the message id stored as their main id.
 */
package com.lc.ibps.bpmn.repository.impl;

import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmOperNotifyRecer;
import com.lc.ibps.bpmn.persistence.dao.BpmOperNotifyRecerQueryDao;
import com.lc.ibps.bpmn.persistence.entity.BpmOperNotifyRecerPo;
import com.lc.ibps.bpmn.repository.BpmOperNotifyRecerRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * <pre> 
 * 描述：流程消息接受者表 处理实现类
 * </pre>
 */
@Repository
public class BpmOperNotifyRecerRepositoryImpl extends AbstractRepository<String, BpmOperNotifyRecerPo, BpmOperNotifyRecer> implements BpmOperNotifyRecerRepository {
	
	private BpmOperNotifyRecerQueryDao bpmOperNotifyRecerQueryDao;
	
	@Autowired
	public void setBpmOperNotifyRecerQueryDao(BpmOperNotifyRecerQueryDao bpmOperNotifyRecerQueryDao) {
		this.bpmOperNotifyRecerQueryDao = bpmOperNotifyRecerQueryDao;
	}

	public Class<BpmOperNotifyRecerPo> getPoClass() {
		return BpmOperNotifyRecerPo.class;
	}

	protected IQueryDao<String, BpmOperNotifyRecerPo> getQueryDao() {
		return bpmOperNotifyRecerQueryDao;
	}


	/**
	 * Passes the main id straight to the query DAO; BpmOperNotifyRepositoryImpl.loadCascade calls
	 * the same DAO method with a message id to fill a message's receiver list.
	 */
	@Override
	public  List<BpmOperNotifyRecerPo> findByMainId(String mainId){
		return bpmOperNotifyRecerQueryDao.findByMainId(mainId);
	}


	
}

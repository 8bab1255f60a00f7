/*
 * Repository for process messages that works with two query DAOs, one for message rows and one for
 * their receiver rows. loadCascade reads a message and then attaches the receivers found under the
 * same id. isRead answers from the receiver rows that match one message and one receiver. Both DAO
 * fields start null and are filled by the injected setters, so none of these methods work before
 * injection.
 */
package com.lc.ibps.bpmn.repository.impl;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmOperNotify;
import com.lc.ibps.bpmn.persistence.dao.BpmOperNotifyQueryDao;
import com.lc.ibps.bpmn.persistence.dao.BpmOperNotifyRecerQueryDao;
import com.lc.ibps.bpmn.persistence.entity.BpmOperNotifyPo;
import com.lc.ibps.bpmn.persistence.entity.BpmOperNotifyRecerPo;
import com.lc.ibps.bpmn.repository.BpmOperNotifyRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * <pre> 
 * 描述：流程消息 处理实现类
 * </pre>
 */
@Repository
public class BpmOperNotifyRepositoryImpl extends AbstractRepository<String, BpmOperNotifyPo, BpmOperNotify> implements BpmOperNotifyRepository {
	
	private BpmOperNotifyQueryDao bpmOperNotifyQueryDao;
	
	private BpmOperNotifyRecerQueryDao bpmOperNotifyRecerQueryDao;
	
	@Autowired
	public void setBpmOperNotifyQueryDao(BpmOperNotifyQueryDao bpmOperNotifyQueryDao) {
		this.bpmOperNotifyQueryDao = bpmOperNotifyQueryDao;
	}

	public Class<BpmOperNotifyPo> getPoClass() {
		return BpmOperNotifyPo.class;
	}
	
	@Autowired
	public void setBpmOperNotifyRecerQueryDao(BpmOperNotifyRecerQueryDao bpmOperNotifyRecerQueryDao) {
		this.bpmOperNotifyRecerQueryDao = bpmOperNotifyRecerQueryDao;
	}


	/**
	 * The base repository reads through this DAO, so it has to be the message DAO and not the
	 * receiver DAO.
	 */
	protected IQueryDao<String, BpmOperNotifyPo> getQueryDao() {
		return bpmOperNotifyQueryDao;
	}

	/**
	 * Loads a notify together with its receiver list. A null or empty id returns null without
	 * querying, an id with no notify returns null.
	 */
	@Override
	public BpmOperNotifyPo loadCascade(String id){
		BpmOperNotifyPo bpmOperNotifyPo= null;
		if(StringUtil.isNotEmpty(id)){
			bpmOperNotifyPo=bpmOperNotifyQueryDao.get(id);
			if(bpmOperNotifyPo == null){
				return null;
			}
			// Only runs once the message exists; the list is attached just as the DAO returns it,
			// so a message with no receivers carries whatever the DAO gives for no rows.
			List<BpmOperNotifyRecerPo> bpmOperNotifyRecerPoList = bpmOperNotifyRecerQueryDao.findByMainId(id);
			bpmOperNotifyPo.setBpmOperNotifyRecerPoList(bpmOperNotifyRecerPoList);
		}
		return bpmOperNotifyPo;
	}



	@Override
	public String isRead(String notifyId, String receiverId) {
		List<BpmOperNotifyRecerPo> bpmOperNotifyRecerPoList=bpmOperNotifyRecerQueryDao.findByMainIdRecId(notifyId, receiverId);
		// The initial N is always overwritten below, so it never reaches the caller.
		String isRead="N";
		// A receiver with no row for this message is reported as Y, the same value a receiver who
		// has read it gets.
		if(BeanUtils.isEmpty(bpmOperNotifyRecerPoList)){
			isRead="Y";
		}else{
			// If the same receiver appears more than once for the message, only the first row's
			// flag counts.
			isRead= bpmOperNotifyRecerPoList.get(0).getIsRead();
		}
		return isRead;
	}

	
	


	
}

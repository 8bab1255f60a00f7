/*
 * Spring repository for carbon copies that supplies AbstractRepository with the entity class and
 * query mapper through getPoClass and getQueryDao. It answers whether a user has read a copy by
 * looking up that user's receiver rows.
 */
package com.lc.ibps.bpmn.repository.impl;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.dao.BpmCirculateQueryDao;
import com.lc.ibps.bpmn.persistence.entity.BpmCirculatePo;
import com.lc.ibps.bpmn.persistence.entity.BpmCirculateRecerPo;
import com.lc.ibps.bpmn.repository.BpmCirculateRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * <pre>
 * 描述：流程抄送 处理实现类
 * </pre>
 */
@Repository
public class BpmCirculateRepositoryImpl extends AbstractRepository<String, BpmCirculatePo, BpmCirculatePo> implements BpmCirculateRepository {

	private BpmCirculateQueryDao bpmCirculateQueryDao;

	/**
	 * Setter injection: the field stays null, and every query fails, until Spring calls it.
	 */
	@Autowired
	public void setBpmCirculateQueryDao(BpmCirculateQueryDao bpmCirculateQueryDao) {
		this.bpmCirculateQueryDao = bpmCirculateQueryDao;
	}

	public Class<BpmCirculatePo> getPoClass() {
		return BpmCirculatePo.class;
	}

	protected IQueryDao<String, BpmCirculatePo> getQueryDao() {
		return bpmCirculateQueryDao;
	}

	/**
	 * "Y" when the user has no receiver row for this carbon copy, else the first row's flag.
	 */
	@Override
	public String isRead(String circulateId, String uid) {
		List<BpmCirculateRecerPo> list = bpmCirculateQueryDao.findRecerByMainIdRecId(circulateId, uid);
		// No matching row, for example a user who was never addressed, counts as read and returns
		// "Y"; when several rows match, only the first row's flag counts.
		if (BeanUtils.isEmpty(list)) {
			return "Y";
		}
		return list.get(0).getIsRead();
	}
}

/*
 * Spring repository for node action settings that supplies AbstractRepository with the entity
 * class and query mapper through getPoClass and getQueryDao, and passes findByExecute straight to
 * the mapper. Ordering by sn and the rule that a setting without an action name applies to every
 * action are therefore up to the mapper's query.
 */
package com.lc.ibps.bpmn.repository.impl;

import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.dao.BpmDefineActionSettingQueryDao;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineActionSettingPo;
import com.lc.ibps.bpmn.repository.BpmDefineActionSettingRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * <pre>
 * 描述：流程节点动作数据定义 仓库实现类
 * </pre>
 */
@Repository
public class BpmDefineActionSettingRepositoryImpl extends AbstractRepository<String, BpmDefineActionSettingPo, BpmDefineActionSettingPo>
		implements BpmDefineActionSettingRepository {

	private BpmDefineActionSettingQueryDao bpmDefineActionSettingQueryDao;

	/**
	 * Setter injection: until Spring calls it, getQueryDao returns null and findByExecute throws.
	 */
	@Autowired
	public void setBpmDefineActionSettingQueryDao(BpmDefineActionSettingQueryDao bpmDefineActionSettingQueryDao) {
		this.bpmDefineActionSettingQueryDao = bpmDefineActionSettingQueryDao;
	}

	public Class<BpmDefineActionSettingPo> getPoClass() {
		return BpmDefineActionSettingPo.class;
	}

	protected IQueryDao<String, BpmDefineActionSettingPo> getQueryDao() {
		return bpmDefineActionSettingQueryDao;
	}

	@Override
	public List<BpmDefineActionSettingPo> findByExecute(String settingType, String procDefId, String nodeId, String actionName) {
		return bpmDefineActionSettingQueryDao.findByExecute(settingType, procDefId, nodeId, actionName);
	}
}

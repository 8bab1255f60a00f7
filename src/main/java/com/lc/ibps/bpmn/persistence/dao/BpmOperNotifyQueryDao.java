/*
 * Reads process message rows by primary key and returns null when no row has the id.
 */
package com.lc.ibps.bpmn.persistence.dao;

import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.bpmn.persistence.entity.BpmOperNotifyPo;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

/**
 * <pre>
 * 描述：流程消息 查询DAO
 * </pre>
 */
@Mapper
public interface BpmOperNotifyQueryDao extends IQueryDao<String, BpmOperNotifyPo> {

	@Override
	@Select("select * from bpm_oper_notify where id = #{id}")
	BpmOperNotifyPo get(String id);
}

/*
 * Reads a process instance row by its primary key and returns null when no row matches.
 */
package com.lc.ibps.bpmn.persistence.dao;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;

/**
 * 流程实例查询。
 */
@Mapper
public interface BpmInstQueryDao extends IQueryDao<String, BpmInstPo> {

	/**
	 * Explicit statement for the inherited lookup.
	 */
	@Override
	@Select("select * from bpm_inst where id = #{id}")
	BpmInstPo get(String id);
}

/*
 * Reads async execution records by id, which equals the task id or the instance id that the
 * execution service built the record from.
 */
package com.lc.ibps.bpmn.persistence.dao;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.bpmn.persistence.entity.BpmExecErrPo;

/**
 * 异步任务执行记录查询。
 */
@Mapper
public interface BpmExecErrQueryDao extends IQueryDao<String, BpmExecErrPo> {

	@Override
	@Select("select * from bpm_exec_err where id = #{id}")
	BpmExecErrPo get(String id);
}

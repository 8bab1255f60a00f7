/*
 * Reads the stored parameters of async execution records, by their own id or by the id of the
 * owning record.
 */
package com.lc.ibps.bpmn.persistence.dao;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.bpmn.persistence.entity.BpmExecParamsPo;

/**
 * 异步任务执行参数查询。
 */
@Mapper
public interface BpmExecParamsQueryDao extends IQueryDao<String, BpmExecParamsPo> {

	@Override
	@Select("select * from bpm_exec_params where id = #{id}")
	BpmExecParamsPo get(String id);

	/**
	 * Single-row result, so MyBatis throws if more than one row has this main_id.
	 */
	@Select("select * from bpm_exec_params where main_id = #{mainId}")
	BpmExecParamsPo getByMainId(String mainId);
}

/*
 * Writes the parameters saved with each async execution record. A row uses the record's id as both
 * id and main_id, so an upsert replaces it with each new state.
 */
package com.lc.ibps.bpmn.persistence.dao;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;

import com.lc.ibps.bpmn.persistence.entity.BpmExecParamsPo;

/**
 * 异步任务执行参数写入。
 */
@Mapper
public interface BpmExecParamsDao {

	/**
	 * Inserts the parameters or replaces those stored under the same id.
	 */
	@Insert("insert into bpm_exec_params (id, main_id, params, busi_data) values (#{id}, #{mainId}, #{params}, #{busiData}) "
			+ "on duplicate key update main_id = values(main_id), params = values(params), busi_data = values(busi_data)")
	int upsert(BpmExecParamsPo po);

	/**
	 * Deletes by main_id rather than id, so it clears every parameter row of the record.
	 */
	@Delete("delete from bpm_exec_params where main_id = #{mainId}")
	int deleteByMainId(String mainId);
}

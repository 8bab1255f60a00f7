/*
 * MyBatis mapper for bpm_task whose get appends FOR UPDATE when AbstractRepository.isForUpdate()
 * holds, so a read made in that mode row-locks the task until its transaction ends.
 */
package com.lc.ibps.bpmn.persistence.dao;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;

/**
 * 流程任务查询；仓库处于“for update”模式时锁定读到的行。
 */
@Mapper
public interface BpmTaskQueryDao extends IQueryDao<String, BpmTaskPo> {

	@Override
	@Select("<script>select * from bpm_task where id = #{id}"
			+ "<if test='@com.lc.ibps.base.framework.repository.AbstractRepository@isForUpdate()'> for update</if></script>")
	BpmTaskPo get(String id);
}

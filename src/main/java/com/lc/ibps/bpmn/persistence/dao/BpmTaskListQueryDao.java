/*
 * MyBatis mapper that reads bpm_task_list rows by row id, by task, or by task and assignee. The
 * single-row reads sort by id and keep only the lowest, so the result stays the same when several
 * rows match.
 */
package com.lc.ibps.bpmn.persistence.dao;

import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskListPo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

/**
 * Reads of the task list rows (bpm_task_list). "First" means the lowest row id.
 */
@Mapper
public interface BpmTaskListQueryDao extends IQueryDao<String, BpmTaskListPo> {

	@Select("select * from bpm_task_list where id = #{id}")
	BpmTaskListPo get(String id);

	@Select("select * from bpm_task_list where task_id = #{taskId} order by id limit 1")
	BpmTaskListPo getByTaskIdOfFirst(String taskId);

	/**
	 * A user listed more than once for the task still yields one row, the one with the lowest id.
	 */
	@Select("select * from bpm_task_list where task_id = #{taskId} and assigner = #{userId} order by id limit 1")
	BpmTaskListPo getByTaskIdUserId(String taskId, String userId);

	/**
	 * The foreach emits one bind parameter per user id inside the IN list, and the rows come back
	 * in id order.
	 */
	@Select("<script>select * from bpm_task_list where task_id = #{taskId} and assigner in "
			+ "<foreach collection='userIds' item='u' open='(' separator=',' close=')'>#{u}</foreach> order by id</script>")
	List<BpmTaskListPo> findByTaskIdUserIds(String taskId, List<String> userIds);

}

/*
 * Issues the MyBatis write statements behind the task list service: inserts of per-user task rows,
 * status and lock updates, and deletes scoped by task, instance, row id or assignee. Statements
 * with a foreach build an IN list or a multi-row VALUES list, so an empty list would produce
 * invalid SQL. The service returns early on empty lists for each of those calls. The update and
 * delete methods return the number of affected rows.
 */
package com.lc.ibps.bpmn.persistence.dao;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskListPo;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Update;

/**
 * Writes of the task list rows (bpm_task_list).
 */
@Mapper
public interface BpmTaskListDao {

	/**
	 * Column list shared by both inserts, so the values in create and createBatch must follow this
	 * same order.
	 */
	String COLUMNS = "id, data_id, proc_def_id, proc_def_key, proc_def_name, inst_id, inst_subject, inst_status, task_id, task_status, node_id, node_name, locked, assigner, assign_type";

	@Insert("insert into bpm_task_list (" + COLUMNS + ") values (#{id}, #{dataId}, #{procDefId}, #{procDefKey}, #{procDefName}, #{instId}, #{instSubject},"
			+ " #{instStatus}, #{taskId}, #{taskStatus}, #{nodeId}, #{nodeName}, #{locked}, #{assigner}, #{assignType})")
	int create(BpmTaskListPo po);

	/**
	 * One multi-row insert covers the whole list, so ids must be set beforehand; the service fills
	 * in any missing ones.
	 */
	@Insert("<script>insert into bpm_task_list (" + COLUMNS + ") values <foreach collection='pos' item='p' separator=','>"
			+ "(#{p.id}, #{p.dataId}, #{p.procDefId}, #{p.procDefKey}, #{p.procDefName}, #{p.instId}, #{p.instSubject},"
			+ " #{p.instStatus}, #{p.taskId}, #{p.taskStatus}, #{p.nodeId}, #{p.nodeName}, #{p.locked}, #{p.assigner}, #{p.assignType})</foreach></script>")
	int createBatch(List<BpmTaskListPo> pos);

	@Delete("delete from bpm_task_list where id = #{id}")
	int delete(String id);

	@Update("update bpm_task_list set inst_status = #{instStatus} where inst_id = #{instId}")
	int updateInstStatus(String instId, String instStatus);

	@Update("<script>update bpm_task_list set inst_status = #{instStatus} where inst_id in "
			+ "<foreach collection='instList' item='i' open='(' separator=',' close=')'>#{i}</foreach></script>")
	int updateInstStatusByInstIds(List<String> instList, String instStatus);

	/**
	 * Maps the engine's instance id to bpm_inst rows through a subquery, so the caller need not
	 * know the bpm_inst id.
	 */
	@Update("update bpm_task_list set inst_status = #{instStatus} where inst_id in (select id from bpm_inst where bpmn_inst_id = #{processInstId})")
	int updateInstStatusByBpmnInstId(String processInstId, String instStatus);

	@Update("update bpm_task_list set task_status = #{taskStatus} where task_id = #{taskId}")
	int updateTaskStatus(String taskId, String taskStatus);

	@Update("update bpm_task_list set task_status = #{taskStatus} where task_id = #{taskId} and assigner = #{userId}")
	int updateTaskStatusOfUser(String taskId, String taskStatus, String userId);

	@Update("<script>update bpm_task_list set task_status = #{status} where id in "
			+ "<foreach collection='ids' item='i' open='(' separator=',' close=')'>#{i}</foreach></script>")
	int updateTasksStatus(List<String> ids, String status);

	/**
	 * Keeps only userId's rows, and rows with a null assigner are also kept because != compared
	 * with null is never true in SQL.
	 */
	@Delete("delete from bpm_task_list where task_id = #{taskId} and assigner != #{userId}")
	int deleteByTaskIdAndNotUserId(String taskId, String userId);

	/**
	 * A null taskId drops the exclusion. With a non-null taskId, rows whose task_id is null also
	 * survive, since != with null is unknown.
	 */
	@Delete("<script>delete from bpm_task_list where task_status = #{taskStatus} and inst_id in "
			+ "<foreach collection='instList' item='i' open='(' separator=',' close=')'>#{i}</foreach>"
			+ "<if test='taskId != null'> and task_id != #{taskId}</if></script>")
	int deleteByInstIdsExceptTask(List<String> instList, String taskStatus, String taskId);

	@Delete("<script>delete from bpm_task_list where task_id in "
			+ "<foreach collection='taskIds' item='i' open='(' separator=',' close=')'>#{i}</foreach></script>")
	int deleteByTaskIds(List<String> taskIds);

	/**
	 * Unlike updateTaskLocked, this ignores the assigner and changes every row of the task.
	 */
	@Update("update bpm_task_list set locked = #{locked} where task_id = #{taskId}")
	int updateTaskLockedNoAssigner(String taskId, String locked);

	@Update("update bpm_task_list set locked = #{locked} where task_id = #{taskId} and assigner = #{userId}")
	int updateTaskLocked(String taskId, String userId, String locked);

}

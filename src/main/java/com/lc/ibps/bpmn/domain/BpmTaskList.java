package com.lc.ibps.bpmn.domain;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.bpmn.persistence.dao.BpmTaskListDao;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskListPo;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Writes the per-user task list rows (bpm_task_list). Calls with an empty list change nothing.
 */
@Service
public class BpmTaskList {

	private BpmTaskListDao bpmTaskListDao;

	@Autowired
	public void setBpmTaskListDao(BpmTaskListDao bpmTaskListDao) {
		this.bpmTaskListDao = bpmTaskListDao;
	}

	/**
	 * Inserts the rows; a row without id gets a new one.
	 */
	public void createBatch(List<BpmTaskListPo> pos) {
		if (BeanUtils.isEmpty(pos))
			return;
		for (BpmTaskListPo po : pos) {
			if (po.getId() == null)
				po.setId(UniqueIdUtil.getId());
		}
		bpmTaskListDao.createBatch(pos);
	}

	/**
	 * Inserts the row; a row without id gets a new one.
	 */
	public void create(BpmTaskListPo po) {
		if (po.getId() == null)
			po.setId(UniqueIdUtil.getId());
		bpmTaskListDao.create(po);
	}

	public void delete(String id) {
		bpmTaskListDao.delete(id);
	}

	/**
	 * Sets the instance status of the instance's rows.
	 */
	public void updateInstStatus(String instId, String instStatus) {
		bpmTaskListDao.updateInstStatus(instId, instStatus);
	}

	/**
	 * Sets the instance status of the rows of the listed instances.
	 */
	public void updateInstStatus(List<String> instList, String instStatus) {
		if (BeanUtils.isEmpty(instList))
			return;
		bpmTaskListDao.updateInstStatusByInstIds(instList, instStatus);
	}

	/**
	 * Sets the instance status of the rows of the instance whose bpm_inst.bpmn_inst_id is processInstId.
	 */
	public void updateTaskDataOfInstStatusByBpmInstId(String processInstId, String instStatus) {
		bpmTaskListDao.updateInstStatusByBpmnInstId(processInstId, instStatus);
	}

	/**
	 * Sets the task status of every row of the task.
	 */
	public void updateTaskStatus(String taskId, String taskStatus) {
		bpmTaskListDao.updateTaskStatus(taskId, taskStatus);
	}

	/**
	 * Sets the task status of the user's rows of the task.
	 */
	public void updateTaskStatus(String taskId, String taskStatus, String userId) {
		bpmTaskListDao.updateTaskStatusOfUser(taskId, taskStatus, userId);
	}

	/**
	 * Sets the task status of the listed rows (row ids).
	 */
	public void updateTasksStatus(List<String> ids, String status) {
		if (BeanUtils.isEmpty(ids))
			return;
		bpmTaskListDao.updateTasksStatus(ids, status);
	}

	/**
	 * Deletes the task's rows of every assigner but userId.
	 */
	public void deleteByTaskIdAndNotUserId(String taskId, String userId) {
		bpmTaskListDao.deleteByTaskIdAndNotUserId(taskId, userId);
	}

	/**
	 * Deletes the rows of the listed instances that have the given task status, except the rows of
	 * taskId (which stay; a null taskId excepts nothing).
	 */
	public void deleteByTaskId(List<String> instList, String taskStatus, String taskId) {
		if (BeanUtils.isEmpty(instList))
			return;
		bpmTaskListDao.deleteByInstIdsExceptTask(instList, taskStatus, taskId);
	}

	/**
	 * Deletes every row of the listed tasks.
	 */
	public void deleteByTaskIds(List<String> taskIds) {
		if (BeanUtils.isEmpty(taskIds))
			return;
		bpmTaskListDao.deleteByTaskIds(taskIds);
	}

	/**
	 * Sets the lock flag of every row of the task.
	 */
	public void updateTaskLockedNoAssigner(String taskId, String locked) {
		bpmTaskListDao.updateTaskLockedNoAssigner(taskId, locked);
	}

	/**
	 * Sets the lock flag of the user's rows of the task.
	 */
	public void updateTaskLocked(String taskId, String userId, String locked) {
		bpmTaskListDao.updateTaskLocked(taskId, userId, locked);
	}

}

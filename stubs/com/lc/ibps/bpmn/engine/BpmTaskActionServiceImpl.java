/**
 * Stand-in for the workflow engine's task action service (the engine is too large to rebuild): finishing a
 * task marks its bpm_task row 'completed' with an end time; a task that does not exist or is not 'normal'
 * fails.
 */
package com.lc.ibps.bpmn.engine;

import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.bpmn.api.exception.WorkFlowException;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

import java.sql.Timestamp;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Finishes tasks in the bpm_task table.
 */
@Service
public class BpmTaskActionServiceImpl implements BpmTaskActionService {
	private BpmTaskRepository bpmTaskRepository;
	private JdbcTemplateProvider jdbcTemplateProvider;

	@Autowired
	public void setBpmTaskRepository(BpmTaskRepository bpmTaskRepository) {
		this.bpmTaskRepository = bpmTaskRepository;
	}

	@Autowired
	public void setJdbcTemplateProvider(JdbcTemplateProvider jdbcTemplateProvider) {
		this.jdbcTemplateProvider = jdbcTemplateProvider;
	}

	@Override
	public void finishTask(IbpsTaskFinishCmd cmd) {
		finishTaskInner(cmd, cmd.getTaskId());
	}

	@Override
	public void finishTaskInner(IbpsTaskFinishCmd cmd, String taskId) {
		BpmTaskPo task = bpmTaskRepository.get(taskId);
		if (task == null) {
			throw new WorkFlowException("Task not found: " + taskId);
		}
		int rows = jdbcTemplateProvider.getJdbcTemplate(DataSourceUtil.getDefaultDsAlias()).update(
				"update bpm_task set status = 'completed', end_time = ? where id = ? and status = 'normal'",
				new Timestamp(System.currentTimeMillis()), taskId);
		if (rows == 0) {
			throw new WorkFlowException("Task is not active: " + taskId + " (" + task.getStatus() + ")");
		}
	}
}

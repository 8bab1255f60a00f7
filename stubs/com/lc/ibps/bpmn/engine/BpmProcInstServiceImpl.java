/**
 * Stand-in for the workflow engine's process instance service (the engine is too large to rebuild):
 * recovering a task sets its 'suspend' bpm_task row back to 'normal'; a task that does not exist or is not
 * suspended fails.
 */
package com.lc.ibps.bpmn.engine;

import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.bpmn.api.exception.WorkFlowException;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Recovers suspended tasks in the bpm_task table.
 */
@Service
public class BpmProcInstServiceImpl implements BpmProcInstService {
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
	public void recoverTask(String taskId) {
		BpmTaskPo task = bpmTaskRepository.get(taskId);
		if (task == null) {
			throw new WorkFlowException("Task not found: " + taskId);
		}
		int rows = jdbcTemplateProvider.getJdbcTemplate(DataSourceUtil.getDefaultDsAlias()).update(
				"update bpm_task set status = 'normal' where id = ? and status = 'suspend'", taskId);
		if (rows == 0) {
			throw new WorkFlowException("Task is not suspended: " + taskId + " (" + task.getStatus() + ")");
		}
	}
}

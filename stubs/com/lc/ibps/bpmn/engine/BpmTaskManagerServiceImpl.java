/**
 * Stand-in for the workflow engine's task manager service (the engine is too large to rebuild): ending the
 * process of a task sets its bpm_inst row to 'end' and deletes the instance's bpm_task rows; a task that does
 * not exist, or whose instance does not, fails.
 */
package com.lc.ibps.bpmn.engine;

import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.bpmn.api.exception.WorkFlowException;
import com.lc.ibps.bpmn.api.service.BpmTaskManagerService;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Ends process instances in the bpm_inst and bpm_task tables.
 */
@Service
public class BpmTaskManagerServiceImpl implements BpmTaskManagerService {
	private static final Logger LOGGER = LoggerFactory.getLogger(BpmTaskManagerServiceImpl.class);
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
	public void endProcessByTaskId(String taskId, String cause) {
		BpmTaskPo task = bpmTaskRepository.get(taskId);
		if (task == null) {
			throw new WorkFlowException("Task not found: " + taskId);
		}
		JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getJdbcTemplate(DataSourceUtil.getDefaultDsAlias());
		String instId = task.getProcInstId();
		if (jdbcTemplate.update("update bpm_inst set status = 'end' where id = ?", instId) == 0) {
			throw new WorkFlowException("Process instance not found: " + instId);
		}
		jdbcTemplate.update("delete from bpm_task where proc_inst_id = ?", instId);
		LOGGER.info("Process instance {} ended through task {}: {}", instId, taskId, cause);
	}
}

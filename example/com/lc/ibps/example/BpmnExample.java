/*
 * Drives the workflow services end to end against the default data source: it starts a Spring
 * context from BpmnAsyncConfiguration, seeds rows directly with JdbcTemplate, then calls the
 * services and prints what the tables hold afterwards. The first part recreates example_order,
 * stores one action-setting row keyed by the generated definition id and the node "Approve", and
 * calls BpmActionService.execute with a command that carries the variable approver. The second
 * part seeds an instance and two tasks, installs alice as the thread's user context, and hands
 * both task ids to a TasksRunner. Both parts share one command object, so it still carries the
 * approver variable when the tasks run.
 */
package com.lc.ibps.example;

import java.util.List;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.service.BpmActionService;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.async.AsyncConfig;
import com.lc.ibps.bpmn.async.AsyncRedissonManager;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.config.BpmnAsyncConfiguration;
import com.lc.ibps.bpmn.service.runner.TasksRunner;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * The caller's side of two jobs: runs an insert action setting of a node on a business table, then
 * finishes two tasks of an instance through TasksRunner, printing the rows and records that result.
 */
public class BpmnExample {

	public static void main(String[] args) throws Exception {
		// The try-with-resources block closes the context, and its beans with it, when main
		// returns or throws.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(BpmnAsyncConfiguration.class)) {
			// Looks up the template under the alias "dataSourceDefault"; JdbcTemplateProvider
			// throws IllegalArgumentException if the routing data source has no target under that
			// alias.
			JdbcTemplate jdbc = context.getBean(JdbcTemplateProvider.class).getJdbcTemplate(DataSourceUtil.getDefaultDsAlias());
			// Fresh snowflake ids on every run keep the seeded bpm rows from clashing on primary
			// key with rows left by earlier runs.
			String defId = UniqueIdUtil.getId(), instId = UniqueIdUtil.getId(), task1 = UniqueIdUtil.getId(), task2 = UniqueIdUtil.getId();

			// 1. A node "Approve" that, after its handler, inserts the approver and the fixed status into example_order.
			jdbc.execute("drop table if exists example_order");
			// The table is dropped and created again, so the printed rows come only from this run.
			jdbc.execute("create table example_order (id varchar(64) primary key, approver varchar(64), status varchar(32))");
			// The definition id, node "Approve" and "postHandler" in this row are the same values
			// passed to execute below. def_json takes approver from the command variable of that
			// name and fixes status to "approved".
			jdbc.update("insert into bpm_define_action_setting (id, proc_def_id, node_id, setting_type, strategy, def_json) values (?,?,?,?,?,?)",
					UniqueIdUtil.getId(), defId, "Approve", "postHandler", "insert",
					"{\"target\":\"example_order\",\"targetPk\":\"id\",\"targetFields\":["
							+ "{\"targetField\":\"approver\",\"sourceType\":\"var\",\"sourceValue\":\"approver\"},"
							+ "{\"targetField\":\"status\",\"sourceType\":\"fixed\",\"sourceValue\":\"approved\"}]}");
			IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
			cmd.addVariable("approver", "alice");
			// The boolean result is only printed, not checked.
			boolean ran = context.getBean(BpmActionService.class).execute(cmd, defId, "Approve", "postHandler", "agree", null, null);
			System.out.println("action setting ran: " + ran + ", example_order rows: " + jdbc.queryForList("select approver, status from example_order"));

			// 2. Two tasks of one instance, finished one after the other by alice.
			jdbc.update("insert into bpm_inst (id, subject, proc_def_id, status, create_by) values (?,?,?,?,?)", instId, "Example order", defId, "running", "alice");
			// List.of keeps the order task1, then task2, for both the inserts and the runner.
			for (String taskId : List.of(task1, task2)) {
				jdbc.update("insert into bpm_task (id, name, subject, node_id, proc_def_id, proc_inst_id, status) values (?,?,?,?,?,?,?)",
						taskId, "Approve", "Example order", "Approve", defId, instId, "normal");
			}
			// The runner receives contextVo directly, and ContextUtil also holds it for this
			// thread.
			PartyUserPo alice = new PartyUserPo();
			alice.setId("alice");
			alice.setAccount("alice");
			ContextBaseModelVo contextVo = new ContextBaseModelVo();
			contextVo.setCurrentUser(alice);
			ContextUtil.setContextVo(contextVo);
			cmd.setCurUser("alice");
			// call() runs here on the main thread rather than through an executor. The exception
			// it returns is printed, not thrown.
			Exception failure = new TasksRunner(context.getBean(BpmProcInstService.class), context.getBean(BpmBoService.class), context.getBean(BpmTaskActionService.class),
					contextVo, cmd, List.of(task1, task2), context.getBean(AsyncRedissonManager.class), context.getBean(AsyncConfig.class), true, false, false).call();
			System.out.println("tasks runner failure: " + failure);
			// Ordering by end_time lists the tasks in the order they were finished.
			System.out.println("tasks: " + jdbc.queryForList("select id, status, end_time from bpm_task where proc_inst_id = ? order by end_time", instId));
			System.out.println("execution records: " + jdbc.queryForList("select task_id, status from bpm_exec_err where pro_inst_id = ?", instId));
		}
	}
}

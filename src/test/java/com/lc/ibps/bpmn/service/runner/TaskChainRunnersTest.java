/*
 * Runs TasksRunner, ProccessEndsRunner and ProccessTasksRecoverRunner directly through call(),
 * against bpm_inst and bpm_task rows the test inserts. It then reads task and instance status and
 * the per-task bpm_exec_err records. Each runner gets a fresh AsyncConfig whose queue flag decides
 * whether tasks are handled now or only recorded as waiting. Records can appear after call()
 * returns, so records() polls for an awaited status. Teardown pauses, then deletes the test's
 * error records with their parameters, tasks and instances.
 */
package com.lc.ibps.bpmn.service.runner;

import static org.junit.jupiter.api.Assertions.*;

import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.api.service.BpmTaskManagerService;
import com.lc.ibps.bpmn.async.AsyncConfig;
import com.lc.ibps.bpmn.async.AsyncRedissonManager;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.config.BpmnAsyncConfiguration;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * Chains of tasks finished, ended and recovered through the runners, workers and async engine.
 */
@SpringJUnitConfig(BpmnAsyncConfiguration.class)
class TaskChainRunnersTest {
	@Autowired
	private BpmTaskActionService actionService;
	@Autowired
	private BpmTaskManagerService managerService;
	@Autowired
	private BpmProcInstService instService;
	@Autowired
	private BpmBoService boService;
	@Autowired
	private AsyncRedissonManager redis;
	@Autowired
	private JdbcTemplateProvider provider;
	private JdbcTemplate jdbc;
	/**
	 * Caller context with a fresh user id and the account chain-test, given to every runner.
	 */
	private final ContextBaseModelVo vo = new ContextBaseModelVo();
	private final List<String> tasks = new ArrayList<>();
	private final List<String> insts = new ArrayList<>();

	@BeforeEach
	void setUp() {
		jdbc = provider.getJdbcTemplate(DataSourceUtil.getDefaultDsAlias());
		PartyUserPo user = new PartyUserPo();
		user.setId(UniqueIdUtil.getId());
		user.setAccount("chain-test");
		vo.setCurrentUser(user);
	}

	@AfterEach
	void tearDown() throws InterruptedException {
		Thread.sleep(300);
		for (String t : tasks) {
			// Parameter rows are deleted first because they are found through the ids of the error
			// rows deleted next.
			jdbc.update("delete from bpm_exec_params where main_id in (select id from bpm_exec_err where task_id = ?)", t);
			jdbc.update("delete from bpm_exec_err where task_id = ?", t);
			jdbc.update("delete from bpm_task where id = ?", t);
		}
		insts.forEach(i -> jdbc.update("delete from bpm_inst where id = ?", i));
	}

	private String inst() {
		String id = UniqueIdUtil.getId();
		insts.add(id);
		jdbc.update("insert into bpm_inst(id, subject, status) values (?, 'chain test', 'running')", id);
		return id;
	}

	private String task(String inst, String status) {
		String id = UniqueIdUtil.getId();
		tasks.add(id);
		jdbc.update("insert into bpm_task(id, name, subject, proc_inst_id, status) values (?, 'approve', 'chain test', ?, ?)", id, inst, status);
		return id;
	}

	private String status(String table, String id) {
		List<String> rows = jdbc.queryForList("select status from " + table + " where id = ?", String.class, id);
		// Returns null when the row is missing, which the end tests use to detect a deleted task.
		return rows.isEmpty() ? null : rows.get(0);
	}

	private List<String> records(String taskId, String awaited) throws InterruptedException {
		// Polls up to 50 times, 100 ms apart (about 5 s), until awaited appears among the task's
		// record statuses. A null awaited reads once without waiting, and the inner call passes
		// null so it never recurses further.
		for (int i = 0; i < 50 && awaited != null && !records(taskId, null).contains(awaited); i++) {
			Thread.sleep(100);
		}
		return jdbc.queryForList("select status from bpm_exec_err where task_id = ?", String.class, taskId);
	}

	private AsyncConfig config(boolean queue, int size) {
		AsyncConfig config = new AsyncConfig();
		config.setQueue(queue);
		config.setConcurrentSize(size);
		return config;
	}

	private Exception finish(List<String> ids, boolean queue, boolean force) throws Exception {
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		cmd.setActionName("agree");
		cmd.setMDC(new HashMap<>());
		// The limit is 100 and the action name is agree. Only queue and force vary between
		// callers.
		return new TasksRunner(instService, boService, actionService, vo, cmd, ids, redis, config(queue, 100), true, force, true).call();
	}

	private Exception end(List<String> ids, Map<String, String> taskInsts, boolean queue, boolean delete) throws Exception {
		return new ProccessEndsRunner(managerService, vo, null, null, ids, "stop", "u1", taskInsts, new HashMap<>(), false, redis,
				config(queue, 100), true, false, delete, "127.0.0.1").call();
	}

	private Exception recover(List<String> ids) throws Exception {
		return new ProccessTasksRecoverRunner(instService, vo, null, null, ids, redis, config(false, 100), true, false, true, "127.0.0.1").call();
	}

	@Test
	void tasksRunnerFinishesTasksInOrder() throws Exception {
		String inst = inst(), t1 = task(inst, "normal"), t2 = task(inst, "normal");
		long before = redis.getSize("concurrent-size").get();
		// call() hands back an Exception rather than throwing it; null means none was reported,
		// and both tasks have completed by the time it returns.
		assertNull(finish(List.of(t1, t2), false, false));
		assertEquals("completed", status("bpm_task", t1));
		assertEquals("completed", status("bpm_task", t2));
		String sql = "select end_time from bpm_task where id = ?";
		// t1's end time is not after t2's, so the tasks finished in list order.
		assertFalse(jdbc.queryForObject(sql, Timestamp.class, t1).after(jdbc.queryForObject(sql, Timestamp.class, t2)));
		Thread.sleep(300);
		assertEquals(List.of(), records(t1, null));
		assertEquals(List.of(), records(t2, null));
		// The counter is back at its starting value, so every counted task released its count.
		assertEquals(before, redis.getSize("concurrent-size").get());
		// An empty id list is also expected to return null.
		assertNull(finish(List.of(), false, false));
	}

	@Test
	void queueWithoutForceOnlyMarksTasksWaiting() throws Exception {
		String inst = inst(), t1 = task(inst, "normal"), t2 = task(inst, "normal");
		// With the queue on and no force, each task gets only a pendding record and stays normal.
		assertNull(finish(List.of(t1, t2), true, false));
		assertEquals(List.of("pendding"), records(t1, "pendding"));
		assertEquals(List.of("pendding"), records(t2, "pendding"));
		assertEquals("normal", status("bpm_task", t1));
		assertEquals("normal", status("bpm_task", t2));
	}

	@Test
	void queueWithForceFinishesWithoutCounting() throws Exception {
		String inst = inst(), t1 = task(inst, "normal"), t2 = task(inst, "normal");
		long before = redis.getSize("concurrent-size").get();
		// A limit of 0 would fail any counted task.
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		// Force is true and the command has neither an action name nor an MDC set. Both tasks
		// still complete, and the unchanged counter shows forced work was not counted.
		assertNull(new TasksRunner(instService, boService, actionService, vo, cmd, List.of(t1, t2), redis, config(true, 0), true, true, true).call());
		assertEquals("completed", status("bpm_task", t1));
		assertEquals("completed", status("bpm_task", t2));
		assertEquals(before, redis.getSize("concurrent-size").get());
	}

	@Test
	void failingTaskIsRecordedAndTheChainGoesOn() throws Exception {
		// unknown has no bpm_task row. It is added to tasks so that its error record is cleaned
		// up.
		String unknown = UniqueIdUtil.getId(), t1 = task(inst(), "normal");
		tasks.add(unknown);
		// The bad first id does not stop the chain: it gets a failure record, t1 completes, and
		// call() still returns null.
		assertNull(finish(List.of(unknown, t1), false, false));
		assertEquals(List.of("failure"), records(unknown, "failure"));
		assertEquals("completed", status("bpm_task", t1));
	}

	@Test
	void proccessEndsRunnerEndsEachInstanceOnce() throws Exception {
		String i1 = inst(), i2 = inst(), t1a = task(i1, "normal"), t1b = task(i1, "normal"), t2 = task(i2, "normal");
		// Two tasks share i1. Each instance is expected to end, each task row to be removed, and
		// each task to get one successful record.
		assertNull(end(List.of(t1a, t1b, t2), Map.of(t1a, i1, t1b, i1, t2, i2), false, false));
		assertEquals("end", status("bpm_inst", i1));
		assertEquals("end", status("bpm_inst", i2));
		for (String t : List.of(t1a, t1b, t2)) {
			assertNull(status("bpm_task", t));
			assertEquals(List.of("successful"), records(t, "successful"));
		}
	}

	@Test
	void proccessEndsRunnerQueuedOnlyWaits() throws Exception {
		String i1 = inst(), t1 = task(i1, "normal");
		// Queued with an empty task-to-instance map: the task gets only a pendding record and the
		// instance stays running.
		assertNull(end(List.of(t1), Map.of(), true, true));
		assertEquals(List.of("pendding"), records(t1, "pendding"));
		assertEquals("running", status("bpm_inst", i1));
	}

	@Test
	void proccessTasksRecoverRunnerRecoversSuspendedTasks() throws Exception {
		String inst = inst(), t1 = task(inst, "suspend"), t2 = task(inst, "suspend");
		// Suspended tasks go back to normal and leave no error record.
		assertNull(recover(List.of(t1, t2)));
		assertEquals("normal", status("bpm_task", t1));
		assertEquals("normal", status("bpm_task", t2));
		Thread.sleep(300);
		assertEquals(List.of(), records(t1, null));
	}

	@Test
	void recoveringAnActiveTaskFails() throws Exception {
		String t1 = task(inst(), "normal");
		// Recovering a task that is already normal records failure, but call() still returns null
		// and the task stays normal.
		assertNull(recover(List.of(t1)));
		assertEquals(List.of("failure"), records(t1, "failure"));
		assertEquals("normal", status("bpm_task", t1));
	}
}

/*
 * Exercises replay of queued task actions: each test inserts a user, a process definition, a
 * running instance and two normal tasks. It then queues a finish command through
 * BpmAsyncUtil.publishTaskWaiting and hands the stored records to BpmAsyncUtil.exec together with
 * the autowired repositories. Afterwards it checks the task status, the command the replay rebuilt
 * and the record left behind. Queuing completes in the background, so queue polls for the record
 * with BpmExecRecordTest.await before returning it. Every row is keyed by freshly generated ids
 * and is removed in tearDown.
 */
package com.lc.ibps.bpmn.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.saas.token.ITenantTokenService;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.config.BpmnAsyncConfiguration;
import com.lc.ibps.bpmn.persistence.entity.BpmExecErrPo;
import com.lc.ibps.bpmn.repository.BpmExecErrRepository;
import com.lc.ibps.bpmn.repository.BpmExecParamsRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.cloud.message.util.MessageQueueProductorUtil;

/**
 * Replay of stored task actions: BpmAsyncUtil.exec on records queued by publishTaskWaiting.
 */
@SpringJUnitConfig(BpmnAsyncConfiguration.class)
class BpmAsyncExecTest {
	@Autowired
	JdbcTemplateProvider provider;
	@Autowired
	ITenantTokenService tokenService;
	@Autowired
	BpmExecErrRepository errRepository;
	@Autowired
	BpmExecParamsRepository paramsRepository;
	@Autowired
	BpmTaskActionService actionService;
	@Autowired
	BpmInstRepository instRepository;
	@Autowired
	BpmTaskRepository taskRepository;
	/**
	 * JUnit makes a new instance per test method, so each test gets its own ids; t1 and t2 are two
	 * tasks of one instance, and the ordering test needs both.
	 */
	String user = UniqueIdUtil.getId(), def = UniqueIdUtil.getId(), inst = UniqueIdUtil.getId(), t1 = UniqueIdUtil.getId(), t2 = UniqueIdUtil.getId();

	JdbcTemplate db() {
		return provider.getJdbcTemplate("dataSourceDefault");
	}

	@BeforeEach
	void setUp() {
		db().update("insert into party_user (id, account, fullname) values (?, ?, 'Tom')", user, "a" + user);
		// The definition declares business object key leave with save type table; the replay test
		// expects busData to come back as a data object under leave and the data mode to be table.
		db().update("insert into bpm_define (id, def_json) values (?, ?)", def,
				"{\"name\":\"Leave\",\"boDefine\":{\"key\":\"leave\",\"version\":1,\"saveType\":\"table\"},\"globalForm\":{\"type\":\"INNER\"}}");
		db().update("insert into bpm_inst (id, subject, proc_def_id, biz_key, status, create_by) values (?, 'Leave', ?, 'b1', 'running', ?)", inst, def, user);
		for (String t : List.of(t1, t2)) {
			// Both tasks sit on node Task1 of the same instance with status normal; a successful
			// replay is expected to turn this into completed.
			db().update("insert into bpm_task (id, subject, node_id, proc_def_id, proc_inst_id, status) values (?, 'Leave', 'Task1', ?, ?, 'normal')", t, def, inst);
		}
	}

	@AfterEach
	void tearDown() {
		db().update("delete from party_user where id = ?", user);
		db().update("delete from bpm_define where id = ?", def);
		db().update("delete from bpm_inst where id = ?", inst);
		db().update("delete from bpm_task where proc_inst_id = ?", inst);
		// Records are found by instance id here and params rows by task id below, because queue
		// stores and reads each record under its task id.
		db().update("delete from bpm_exec_err where pro_inst_id = ?", inst);
		db().update("delete from bpm_exec_params where main_id in (?, ?)", t1, t2);
	}

	/**
	 * Builds an agree command for one task, run as the test user, carrying an opinion, a days
	 * variable, node users for Task2 and business data. It publishes the command as waiting, then
	 * waits up to about 5 s for the record whose id equals the task id.
	 */
	BpmExecErrPo queue(String taskId) throws Exception {
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		cmd.setTaskId(taskId);
		cmd.setCurUser(user);
		cmd.setCurAccount("a" + user);
		cmd.setActionName("agree");
		cmd.setApprovalOpinion("fine");
		cmd.addVariable("days", 3);
		cmd.setNodeUsers("{\"Task2\":[{\"id\":\"" + user + "\",\"type\":\"employee\"}]}");
		cmd.setBusData("{\"reason\":\"trip\"}");
		BpmAsyncUtil.publishTaskWaiting(null, null, null, cmd);
		BpmExecRecordTest.await(() -> errRepository.get(taskId) != null, true);
		return errRepository.get(taskId);
	}

	/**
	 * With maxRepeatTimes 1 the busy-instance test sees one retry and then a failure; the other
	 * tests pass 3.
	 */
	void exec(int maxRepeatTimes, BpmExecErrPo... records) {
		BpmAsyncUtil.exec(null, null, tokenService, errRepository, paramsRepository, null, actionService, instRepository, taskRepository, List.of(records), true, maxRepeatTimes);
	}

	String taskStatus(String taskId) {
		return taskRepository.get(taskId).getStatus();
	}

	@Test
	@SuppressWarnings("unchecked")
	void replaysStoredActionAsItsUser() throws Exception {
		// No await follows exec, so the task must already be completed when exec returns.
		exec(3, queue(t1));
		assertEquals("completed", taskStatus(t1));
		// The command is read back from BpmnContextUtil, so the assertions see the command the
		// replay rebuilt, not the one queue built.
		IbpsTaskFinishCmd cmd = (IbpsTaskFinishCmd) BpmnContextUtil.getActionCmd();
		// days must come back as the Integer 3, and data mode as table, taken from the
		// definition's saveType.
		assertEquals(List.of(user, "fine", 3, "table"), List.of(cmd.getCurUser(), cmd.getApprovalOpinion(), cmd.getVariable("days"), cmd.getDataMode()));
		assertEquals("trip", ((Map<String, DataObjectModel>) cmd.getTransitVars("bo_inst_")).get("leave").get("reason"));
		assertEquals(user, ((Map<String, List<BpmIdentity>>) cmd.getTransitVars("bpm_node_users_")).get("Task2").get(0).getId());
		// The success record is deleted after a delay, hence the fixed sleep before checking that
		// it is gone.
		Thread.sleep(300);
		assertNull(errRepository.get(t1));
	}

	@Test
	void skipsRecordWhoseStateChanged() throws Exception {
		BpmExecErrPo record = queue(t1);
		// Changing the stored status makes the in-memory record stale; exec is expected to skip
		// it, leaving the task normal and the status untouched.
		db().update("update bpm_exec_err set status = 'running' where id = ?", t1);
		exec(3, record);
		assertEquals("normal", taskStatus(t1));
		assertEquals("running", errRepository.get(t1).getStatus());
	}

	@Test
	void instanceBeingHandledIsRetriedThenFails() throws Exception {
		// Registering the instance id with the batch validator makes replay see the instance as
		// being handled; the finally block runs processAfterInvoke whether or not the assertions
		// pass.
		IHandlerValidator<UniqueHandlerValidation> guard = BpmUtil.validationForBatch(instRepository);
		BpmUtil.validation(guard, inst);
		try {
			exec(1, queue(t1));
			BpmExecRecordTest.await(() -> errRepository.get(t1).getRepeatTimes(), 1);
			BpmExecErrPo retried = errRepository.get(t1);
			assertEquals("pendding", retried.getStatus());
			// The retry is expected to move create time more than 60 s past the current time.
			assertTrue(retried.getCreateTime().getTime() > System.currentTimeMillis() + 60000);
			// The record already has repeat times 1, which equals maxRepeatTimes 1, so this run
			// must end it as failure.
			exec(1, retried);
			BpmExecRecordTest.await(() -> errRepository.get(t1).getStatus(), "failure");
		} finally {
			HandlerValidationUtil.processAfterInvoke(guard);
		}
		// The reason part must name the instance id and the detail part must name
		// HandlingTaskException; (?s) lets .* cross the newline between them.
		assertTrue(errRepository.get(t1).getRetMsg().matches("(?s)原因：.*" + inst + ".*\n详情：.*HandlingTaskException.*"));
		assertEquals("normal", taskStatus(t1));
		// The failure notice must reach the user and carry this task id among its vars.
		assertTrue(MessageQueueProductorUtil.getSentMessages().stream().anyMatch(m -> m.receivers().contains(user) && t1.equals(m.vars().get("taskId"))));
	}

	@Test
	void replaysSeveralRecordsInOrder() throws Exception {
		exec(3, queue(t1), queue(t2));
		// The two statuses are concatenated so one await covers both tasks.
		BpmExecRecordTest.await(() -> taskStatus(t1) + taskStatus(t2), "completedcompleted");
		// t1 must not end after t2, which shows the records ran in list order.
		assertTrue(!taskRepository.get(t1).getEndTime().after(taskRepository.get(t2).getEndTime()));
	}
}

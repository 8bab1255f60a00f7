/*
 * Checks how BpmAsyncUtil's publish methods create, update and delete execution records in
 * bpm_exec_err, one record per task id, with their parameters in bpm_exec_params. Each test builds
 * a command over two fresh task ids, publishes state changes, and reads the statuses back through
 * states. Some publishes finish in the background, so await polls until the expected value
 * appears. Failure notices are read from MessageQueueProductorUtil's sent list, filtered by the
 * fresh user id. tearDown deletes the rows in both tables and clears any context a test set.
 */
package com.lc.ibps.bpmn.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.cmd.ProcInstCmd;
import com.lc.ibps.bpmn.api.constant.TemplateVar;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.config.BpmnAsyncConfiguration;
import com.lc.ibps.bpmn.constants.BpmnAsyncStatus;
import com.lc.ibps.cloud.message.util.MessageQueueProductorUtil;
import com.lc.ibps.cloud.message.util.MessageQueueProductorUtil.SentMessage;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * Execution records: BpmAsyncUtil.publish* through BpmExecErr.
 */
@SpringJUnitConfig(BpmnAsyncConfiguration.class)
class BpmExecRecordTest {
	@Autowired
	JdbcTemplateProvider provider;
	String user = UniqueIdUtil.getId(), t1 = UniqueIdUtil.getId(), t2 = UniqueIdUtil.getId();

	JdbcTemplate db() {
		return provider.getJdbcTemplate("dataSourceDefault");
	}

	@AfterEach
	void tearDown() {
		db().update("delete from bpm_exec_err where id in (?, ?)", t1, t2);
		db().update("delete from bpm_exec_params where main_id in (?, ?)", t1, t2);
		ContextUtil.cleanAll();
	}

	IbpsTaskFinishCmd cmd() {
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		// Two comma-separated task ids make every publish touch two records.
		cmd.setTaskIds(t1 + "," + t2);
		cmd.setCurUser(user);
		cmd.setCurAccount("a" + user);
		cmd.setActionName("agree");
		cmd.setApprovalOpinion("fine");
		cmd.setBusData("{\"reason\":\"trip\"}");
		return cmd;
	}

	String states() {
		// The list's text form is compared, for example [pendding, pendding], and no rows gives
		// [].
		return db().queryForList("select status from bpm_exec_err where id in (?, ?)", String.class, t1, t2).toString();
	}

	List<SentMessage> sentTo(String receiver) {
		// The sent list is global, so filtering on this test's fresh user id keeps out messages
		// from other tests.
		return MessageQueueProductorUtil.getSentMessages().stream().filter(m -> m.receivers().contains(receiver)).toList();
	}

	/**
	 * Polls up to 100 times, 50 ms apart (about 5 s), until the values match, then asserts once
	 * more so a timeout fails showing both values; expected must not be null, since equals is
	 * called on it.
	 */
	static void await(Supplier<Object> actual, Object expected) throws InterruptedException {
		for (int i = 0; i < 100 && !expected.equals(actual.get()); i++) {
			Thread.sleep(50);
		}
		assertEquals(expected, actual.get());
	}

	@Test
	void taskStatesUpdateOneRecordPerTask() throws Exception {
		IbpsTaskFinishCmd cmd = cmd();
		BpmAsyncUtil.publishTaskWaiting(null, null, null, cmd);
		await(this::states, "[pendding, pendding]");
		// params holds the command as JSON including approvalOpinion, and busi_data holds the raw
		// busData string.
		Map<String, Object> params = db().queryForMap("select params, busi_data from bpm_exec_params where main_id = ?", t2);
		assertEquals("fine", JacksonUtil.toMap((String) params.get("params")).get("approvalOpinion"));
		assertEquals(cmd.getBusData(), params.get("busi_data"));
		BpmAsyncUtil.publishTaskRunning(null, null, null, cmd);
		await(this::states, "[running, running]");
		// The successful publish is asserted without an await; with false the records stay as
		// successful, and with true they are deleted.
		BpmAsyncUtil.publishTaskSuccessful(null, null, null, cmd, false);
		assertEquals("[successful, successful]", states());
		BpmAsyncUtil.publishTaskSuccessful(null, null, null, cmd, true);
		assertEquals("[]", states());
	}

	@Test
	void runningPublishedBeforeSuccessIsNotKeptAfterIt() throws Exception {
		IbpsTaskFinishCmd cmd = cmd();
		// Running and successful are published back to back; after 300 ms the status must be
		// successful, so the earlier running publish must not land last.
		BpmAsyncUtil.publishTaskRunning(null, null, null, cmd);
		BpmAsyncUtil.publishTaskSuccessful(null, null, null, cmd, false);
		Thread.sleep(300);
		assertEquals("[successful, successful]", states());
		BpmAsyncUtil.publishTaskRunning(null, null, null, cmd);
		BpmAsyncUtil.publishTaskSuccessful(null, null, null, cmd, true);
		Thread.sleep(300);
		assertEquals("[]", states());
	}

	@Test
	void failureSendsOneNoticePerRecordAndType() {
		// Two message types are configured; the property is cleared in finally so that later tests
		// don't inherit it.
		System.setProperty("auto.async.task.exec.message-type", "inner,mail");
		try {
			BpmAsyncUtil.publishBpmTaskError(null, null, "task", cmd(), new IllegalStateException("disk full"), BpmnAsyncStatus.FAILURE, false, true);
		} finally {
			System.clearProperty("auto.async.task.exec.message-type");
		}
		assertEquals("[failure, failure]", states());
		// ret_msg must start with a reason line holding the exception message, followed by a
		// detail line.
		assertTrue(db().queryForObject("select ret_msg from bpm_exec_err where id = ?", String.class, t1).startsWith("原因：disk full\n详情："));
		List<SentMessage> sent = sentTo(user);
		// Two records times two types gives four messages, grouped per record.
		assertEquals("[inner, mail, inner, mail]", sent.stream().map(SentMessage::messageType).toList().toString());
		assertEquals("bpmnApprovalFailure", sent.get(0).templateKey());
		// The agree action must reach the template in its display form rather than as the alias
		// agree.
		assertEquals("同意", sent.get(0).vars().get(TemplateVar.ACTION_NAME.getKey()));
	}

	@Test
	void recordsByTaskIdsCarryActionOpinionAndIp() throws Exception {
		PartyUserPo me = new PartyUserPo();
		me.setId(user);
		ContextBaseModelVo vo = new ContextBaseModelVo();
		vo.setCurrentUser(me);
		ContextUtil.setContextVo(vo);
		// The opinion duplicate and the IP are stored per task; the action type must be endProcess
		// and create_by the given user.
		BpmAsyncUtil.publishTaskEndWaiting(List.of(t1, t2), "duplicate", user, true, "10.0.0.9");
		await(this::states, "[pendding, pendding]");
		Map<String, Object> row = db().queryForMap("select e.*, p.params from bpm_exec_err e join bpm_exec_params p on p.main_id = e.id where e.id = ?", t2);
		assertEquals(List.of("endProcess", "10.0.0.9", user), List.of(row.get("action_type"), row.get("ip"), row.get("create_by")));
		assertEquals("duplicate", JacksonUtil.toMap((String) row.get("params")).get("approvalOpinion"));
		// A failure by task id is asserted at once, without an await.
		BpmAsyncUtil.publishBpmTaskErrorByTaskId("task", "suspend", t1, new IllegalStateException("x"), BpmnAsyncStatus.FAILURE, false, "10.0.0.9", false, true);
		assertEquals("failure", db().queryForObject("select status from bpm_exec_err where id = ?", String.class, t1));
		// Recovering successfully with true deletes both records.
		BpmAsyncUtil.publishTaskSuspendOrRecoverSuccessful(vo, List.of(t1, t2), "recover", "10.0.0.9", true);
		assertEquals("[]", states());
	}

	@Test
	void startRequestRecord() throws Exception {
		ProcInstCmd cmd = new ProcInstCmd();
		cmd.setInstId(t1);
		cmd.setCurUser(user);
		// The record is keyed by the instance id t1, so states sees a single row; this PENDDING
		// publish is asserted at once.
		BpmAsyncUtil.publishBpmInstError("inst", cmd, null, BpmnAsyncStatus.PENDDING, "start", false, true);
		assertEquals("[pendding]", states());
		// This failure publish is awaited, and its notice must use the start-failure template.
		BpmAsyncUtil.publishBpmInstError("inst", cmd, new IllegalStateException("no definition"), BpmnAsyncStatus.FAILURE, "start", false, false);
		await(this::states, "[failure]");
		assertEquals("bpmnStartFailure", sentTo(user).get(0).templateKey());
		// Success with true deletes the start record.
		BpmAsyncUtil.publishBpmInstError("inst", cmd, null, BpmnAsyncStatus.SUCCESSFUL, "start", true, true);
		assertEquals("[]", states());
	}
}

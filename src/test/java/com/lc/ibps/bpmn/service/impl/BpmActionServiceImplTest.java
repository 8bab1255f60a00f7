/*
 * Drives the bpm_task_list maintenance of BpmActionServiceImpl and checks the resulting rows with
 * plain SQL. Each test starts with a running bpm_inst (inst, linked to bpmnInst) and one normal
 * bpm_task (task). The row helper inserts list rows for a given instance, task, assigner and
 * status, unlocked and at node1. Results are read as sorted assigner:value strings, one joined
 * string per task for task, t2 and t3. An expected list therefore fixes both which rows exist and
 * their values. After each test, party rows and the thread's context are cleared.
 */
package com.lc.ibps.bpmn.service.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.model.delegate.BpmDelegateTask;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.config.BpmnAsyncConfiguration;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Task list rows (bpm_task_list) kept by BpmActionServiceImpl, read back from the table.
 */
@SpringJUnitConfig(BpmnAsyncConfiguration.class)
class BpmActionServiceImplTest {

	@Autowired
	BpmActionServiceImpl service;
	@Autowired
	BpmInstRepository instRepo;
	@Autowired
	TransactionTemplate tx;
	@Autowired
	DataSource ds;
	JdbcTemplate jdbc;
	/**
	 * inst2, t2 and t3 exist only as ids in bpm_task_list rows; no bpm_inst or bpm_task rows stand
	 * behind them.
	 */
	String inst = UniqueIdUtil.getId(), inst2 = UniqueIdUtil.getId(), bpmnInst = UniqueIdUtil.getId();
	String task = UniqueIdUtil.getId(), t2 = UniqueIdUtil.getId(), t3 = UniqueIdUtil.getId();
	/**
	 * Ids of rows created by party(), deleted from both party_user and party_employee after each
	 * test.
	 */
	List<String> party = new ArrayList<>();

	@BeforeEach
	void init() {
		jdbc = new JdbcTemplate(ds);
		jdbc.update("insert into bpm_inst (id, subject, proc_def_id, proc_def_key, proc_def_name, biz_key, status, bpmn_inst_id) values (?,'Subj','def1','key1','Def','biz1','running',?)", inst, bpmnInst);
		jdbc.update("insert into bpm_task (id, name, node_id, proc_inst_id, status) values (?,'Approve','node1',?,'normal')", task, inst);
	}

	@AfterEach
	void clean() {
		// Deleting by instance also clears the rows of t2 and t3, which belong to inst or inst2.
		jdbc.update("delete from bpm_task_list where inst_id in (?,?)", inst, inst2);
		jdbc.update("delete from bpm_inst where id = ?", inst);
		jdbc.update("delete from bpm_task where id = ?", task);
		for (String id : party) {
			jdbc.update("delete from party_user where id = ?", id);
			jdbc.update("delete from party_employee where id = ?", id);
		}
		ContextUtil.cleanAll();
	}

	String row(String instId, String taskId, String assigner, String status) {
		String id = UniqueIdUtil.getId();
		jdbc.update("insert into bpm_task_list (id, inst_id, task_id, assigner, task_status, inst_status, locked, node_id) values (?,?,?,?,?,'running','N','node1')", id, instId, taskId, assigner, status);
		return id;
	}

	/** "assigner:column" of the task's rows, sorted. */
	List<String> rows(String taskId, String column) {
		// The column is spliced into the SQL so callers can pass an expression. Ordering by the
		// concatenated string sorts rows by assigner first; for example, u1 with status pedding
		// reads as "u1:pedding".
		return jdbc.queryForList("select concat(assigner, ':', " + column + ") from bpm_task_list where task_id = ? order by 1", String.class, taskId);
	}

	String party(String sql, Object... args) {
		String id = UniqueIdUtil.getId();
		party.add(id);
		// The generated id becomes the first SQL parameter and the given args follow it.
		List<Object> params = new ArrayList<>(List.of(id));
		params.addAll(List.of(args));
		jdbc.update(sql, params.toArray());
		return id;
	}

	BpmIdentity identity(String id, String type) {
		BpmIdentity identity = new BpmIdentity();
		identity.setId(id);
		identity.setType(type);
		// Both type and user-type source are set to the same value.
		identity.setUserTypeSource(type);
		return identity;
	}

	@Test
	void createTaskDataByBatch() {
		// One organisation with one active and one disabled employee.
		String org = UniqueIdUtil.getId(), emp = "insert into party_employee (id, name, status, group_id) values (?,'E',?,?)";
		String e1 = party(emp, "actived", org);
		party(emp, "disabled", org);
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		cmd.addVariable("processInstance", instRepo.get(inst));
		// The node1 users are two employees and the organisation. The test expects the
		// organisation to expand to its single active employee e1, with assign type org, and the
		// disabled employee to get no row.
		cmd.addTransitVars("bpm_node_users_", Map.of("node1", List.of(identity("a1", "employee"), identity("a2", "employee"), identity(org, "org"))));
		// The task supplies only its id, node key and name. The other expected row values come
		// from the bpm_inst passed as processInstance.
		service.createTaskDataByBatch(new BpmDelegateTask() {
			public String getId() {
				return task;
			}

			public String getTaskDefinitionKey() {
				return "node1";
			}

			public String getName() {
				return "Approve";
			}
		}, cmd);
		assertEquals(List.of(e1 + ":org", "a1:employee", "a2:employee"), rows(task, "assign_type"));
		Map<String, Object> r = jdbc.queryForMap("select * from bpm_task_list where task_id = ? and assigner = ?", task, e1);
		// The row takes data_id from biz_key, the definition fields, subject and status from
		// bpm_inst, and the node id and name from the task. It also gets task status pedding and
		// locked N.
		assertEquals(List.of("biz1", "def1", "key1", "Def", inst, "Subj", "running", "pedding", "node1", "Approve", "N"),
				List.of(r.get("data_id"), r.get("proc_def_id"), r.get("proc_def_key"), r.get("proc_def_name"), r.get("inst_id"), r.get("inst_subject"),
						r.get("inst_status"), r.get("task_status"), r.get("node_id"), r.get("node_name"), r.get("locked")));
	}

	@Test
	void statusUpdates() {
		row(inst, task, "u1", "pedding");
		row(inst, task, "u2", "pedding");
		String r3 = row(inst, t2, "u1", "pedding");
		row(inst2, t3, "u1", "pedding");
		// Without an assigner, the status change covers every row of the task. With u2 given, the
		// next call changes only u2's row.
		service.updateTaskDataOfTaskStatus(task, "suspend");
		service.updateTaskDataOfTaskStatus(task, "handled", "u2");
		// This form takes list-row ids (r3 is one), so only u1's row on t2 changes. An empty list
		// changes nothing.
		service.updateTasksDataOfTaskStatus(List.of(r3), "lost");
		service.updateTasksDataOfTaskStatus(List.of(), "lost");
		assertEquals(List.of("u1:suspend,u2:handled", "u1:lost", "u1:pedding"), all("task_status"));
		// By instance: inst's rows on task and t2 become end, and the list form touches only
		// inst2's row on t3.
		service.updateTaskDataOfInstStatus(inst, "end");
		service.updateTaskDataOfInstStatus(List.of(inst2), "suspend");
		assertEquals(List.of("u1:end,u2:end", "u1:end", "u1:suspend"), all("inst_status"));
		// The bpmn instance id resolves through bpm_inst.bpmn_inst_id to inst, so only inst's rows
		// go back to running and t3 stays suspend.
		service.updateTaskDataOfInstStatusByBpmInstId(bpmnInst, "running");
		service.updateTaskDataOfInstStatus(List.of(), "end");
		assertEquals(List.of("u1:running,u2:running", "u1:running", "u1:suspend"), all("inst_status"));
	}

	/** The rows of task, t2 and t3 as three strings. */
	List<String> all(String column) {
		List<String> all = new ArrayList<>();
		for (String t : List.of(task, t2, t3))
			all.add(String.join(",", rows(t, column)));
		return all;
	}

	@Test
	void removals() {
		row(inst, task, "u1", "pedding");
		row(inst, task, "u2", "pedding");
		row(inst, t2, "u1", "pedding");
		row(inst, t2, "u2", "handled");
		row(inst2, t3, "u1", "pedding");
		// The expected result keeps u1's row on task, so this call removes the other assignees'
		// rows of the completed task.
		service.removeTaskDataOfCompleted(task, "u1");
		// This removes the pedding rows of inst except those of task: t2's u1 row goes, while its
		// handled row and inst2's row on t3 stay.
		service.removeTaskDatas(List.of(inst), "pedding", task);
		assertEquals(List.of("u1:pedding", "u2:handled", "u1:pedding"), all("task_status"));
		// This removes every row of the listed tasks whatever their status. The empty-list calls
		// after it remove nothing, so t3 survives.
		service.removeTaskDatas(List.of(task, t2));
		service.removeTaskDatas(List.of());
		service.removeTaskDatas(List.of(), "pedding", task);
		assertEquals(List.of("", "", "u1:pedding"), all("task_status"));
	}

	@Test
	void copyAndAssignee() {
		PartyUserPo user = new PartyUserPo();
		user.setId("cu");
		ContextBaseModelVo vo = new ContextBaseModelVo();
		vo.setCurrentUser(user);
		ContextUtil.setContextVo(vo);
		row(inst, task, "u1", "pedding");
		row(inst, task, "u2", "other");
		// This adds a copy for the context user cu with status handled and leaves u1 and u2 as
		// they are.
		service.copyTaskDataOfTaskStatus(task, "handled");
		// New assignees a1 and a2 get pedding rows beside the existing ones.
		service.assigneeTaskData(task, List.of("a1", "a2"));
		// t2 has no rows to copy from, so no row is created for a3.
		service.assigneeTaskData(t2, List.of("a3"));
		assertEquals(List.of("a1:pedding", "a2:pedding", "cu:handled", "u1:pedding", "u2:other"), rows(task, "task_status"));
		assertEquals(List.of(), rows(t2, "id"));
	}

	@Test
	void lockedBySuperAndOtherUser() {
		// The new user's account is "su" plus inst, and is_super is 1.
		String su = party("insert into party_user (id, account, fullname, is_super) values (?,?,'S',1)", "su" + inst);
		row(inst, task, "u1", "pedding");
		row(inst, task, "u2", "pedding");
		// An ordinary user locks only their own row.
		service.updateTaskDataOfTaskLocked(task, "u1", "Y");
		assertEquals(List.of("u1:Y", "u2:N"), rows(task, "locked"));
		// A super user locks every row of the task.
		service.updateTaskDataOfTaskLocked(task, su, "Y");
		assertEquals(List.of("u1:Y", "u2:Y"), rows(task, "locked"));
	}

	@Test
	void shift() {
		row(inst, task, "u1", "pedding");
		row(inst, task, "u2", "other");
		// u1's row is replaced by pedding rows for a1 and a2, and u2's row is untouched.
		service.shiftTaskDatas(task, "u1", List.of("a1", "a2"));
		assertEquals(List.of("a1:pedding", "a2:pedding", "u2:other"), rows(task, "task_status"));
		// u1 no longer has a row, so a second shift from u1 is refused with
		// ERROR_BPMN_SHIFT_NO_PERMISSION.
		BaseException e = assertThrows(BaseException.class, () -> service.shiftTaskDatas(task, "u1", List.of("a3")));
		assertEquals(StateEnum.ERROR_BPMN_SHIFT_NO_PERMISSION.getCode(), e.getState());
	}

	@Test
	void delegateRemovesOwnerAtCommit() {
		row(inst, task, "u1", "other");
		tx.executeWithoutResult(s -> {
			// Inside the transaction, the owner's row still sits beside the new pedding row for
			// a1.
			service.delegateTaskDatas(task, "u1", List.of("a1"));
			assertEquals(List.of("a1:pedding", "u1:other"), rows(task, "task_status"));
		});
		// After commit only a1's row remains. Its node name and data id come from bpm_task and
		// bpm_inst, because the row helper never set node_name.
		assertEquals(List.of("a1:Approve:biz1"), rows(task, "concat(node_name, ':', data_id)"));
	}

	@Test
	void unshift() {
		row(inst, task, "a1", "x1");
		row(inst, task, "a2", "x2");
		row(inst, task, "u2", "other");
		// One u1 row is left, carrying a1's status x1, and a2's row is gone.
		service.unshiftTaskDatas(task, "u1", List.of("a1", "a2"));
		// a1 has no row any more, so this call changes nothing and throws nothing.
		service.unshiftTaskDatas(task, "u3", List.of("a1"));
		assertEquals(List.of("u1:x1", "u2:other"), rows(task, "task_status"));
	}

}

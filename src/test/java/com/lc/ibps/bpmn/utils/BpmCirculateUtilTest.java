/*
 * Checks BpmCirculateUtil's carbon-copy helpers against rows set up for each test. The rows are
 * three employees grouped by the test id (two actived, one disabled), a definition whose node T1
 * has a circulate button and whose node T2 has none, one task on each node, and one unread
 * receiver row for u1. buildCirculatePo is checked for title, content, HTML escaping and notifier.
 * The receiver and employee helpers are checked on null and empty input, checkCirculateButton on
 * node buttons, and build on read flags and display names. The context and the forced tenant are
 * cleared after each test, since tests set them.
 */
package com.lc.ibps.bpmn.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.constant.TemplateType;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.config.BpmnAsyncConfiguration;
import com.lc.ibps.bpmn.persistence.entity.BpmCirculatePo;
import com.lc.ibps.bpmn.persistence.entity.BpmCirculateRecerPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * Carbon copies built from templates, receivers, employees, the circulate button and display fields.
 */
@SpringJUnitConfig(BpmnAsyncConfiguration.class)
class BpmCirculateUtilTest {
	@Autowired
	JdbcTemplateProvider provider;
	JdbcTemplate jdbc;
	String id = UniqueIdUtil.getId();

	@BeforeEach
	void rows() {
		jdbc = provider.getJdbcTemplate("dataSourceDefault");
		// The group id equals the test id so that conversionNotifyEmployeeIds can expand it; the
		// third employee is disabled and is expected to be left out.
		jdbc.update("insert into party_employee (id, name, status, group_id) values (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?)",
				id + "e1", "张三", "actived", id, id + "e2", "李四", "actived", id, id + "e3", "王五", "disabled", id);
		// These node names and button lists feed checkCirculateButton and the node and definition
		// names that build fills in.
		jdbc.update("insert into bpm_define (id, def_json) values (?, ?)", id, "{\"name\":\"请假\",\"nodes\":["
				+ "{\"nodeId\":\"T1\",\"name\":\"经理审批\",\"buttons\":[{\"alias\":\"circulate\",\"name\":\"抄送\"}]},"
				+ "{\"nodeId\":\"T2\",\"name\":\"人事审批\",\"buttons\":[]}]}");
		jdbc.update("insert into bpm_task (id, node_id, proc_def_id, status) values (?, ?, ?, ?), (?, ?, ?, ?)",
				id + "t1", "T1", id, "normal", id + "t2", "T2", id, "normal");
		// The receiver row's circulate id equals the test id, so build must report po as unread
		// (N) for u1.
		jdbc.update("insert into bpm_circulate_recer (id, circulate_id, receiver_id, is_read) values (?, ?, ?, ?)", id, id, "u1", "N");
	}

	@AfterEach
	void clean() {
		ContextUtil.cleanAll();
		TenantContext.clearForceTenantObject();
		jdbc.update("delete from party_employee where group_id = ?", id);
		jdbc.update("delete from bpm_define where id = ?", id);
		jdbc.update("delete from bpm_task where proc_def_id = ?", id);
		jdbc.update("delete from bpm_circulate_recer where circulate_id = ?", id);
	}

	@Test
	void buildCirculatePo() {
		PartyUserPo user = new PartyUserPo();
		user.setId("u1");
		ContextBaseModelVo vo = new ContextBaseModelVo();
		vo.setCurrentUser(user);
		// Current user u1 is expected to become the notifier.
		ContextUtil.setContextVo(vo);
		BpmInstPo inst = new BpmInstPo();
		inst.setId("i1");
		inst.setSubject("请假申请");
		inst.setProcDefId(id);
		// The creator is the first employee, so the title and content must show that employee's
		// name.
		inst.setCreateBy(id + "e1");
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		// The opinion holds a tag: plain content must keep it raw, while HTML content must escape
		// it.
		cmd.setApprovalOpinion("同意<b>");
		List<BpmCirculateRecerPo> recers = BpmCirculateUtil.buildCirculateRecerPo(List.of("u2"));
		// Content shows the node id T1 itself, not the node's name.
		BpmCirculatePo po = BpmCirculateUtil.buildCirculatePo(inst, "T1", new HashMap<>(), cmd, TemplateType.BPM_TASK_CIRCULATE, recers);
		assertEquals("【抄送】张三发起的流程：请假申请", po.getTitle());
		assertEquals("张三发起的流程“请假申请”在节点【T1】抄送给您，意见：同意<b>。", po.getContent());
		assertTrue(po.getHtmlContent().contains("意见：同意&lt;b&gt;"), po.getHtmlContent());
		assertEquals("u1", po.getNotifier());
		assertEquals(TemplateType.BPM_TASK_CIRCULATE.getKey(), po.getType());
		assertSame(recers, po.getBpmCirculateRecerPoList());
		// An unknown creator with the start-failure template gives a title without a name, and an
		// empty receiver list must leave the receiver list null, not empty.
		inst.setCreateBy("nobody");
		po = BpmCirculateUtil.buildCirculatePo(inst, "T1", new HashMap<>(), cmd, TemplateType.BPMN_START_FAILURE, List.of());
		assertEquals("【流程启动失败】", po.getTitle());
		assertNull(po.getBpmCirculateRecerPoList());
		// An unknown template key must fail with IOException.
		assertThrows(IOException.class, () -> NotifyUtil.getText("none", new HashMap<>()));
	}

	@Test
	void receivers() {
		// The forced tenant t1 is expected on every receiver that is built.
		TenantContext.forceTenantObject("t1");
		BpmCirculateRecerPo recer = BpmCirculateUtil.buildCirculateRecerPo(List.of("u2")).get(0);
		assertEquals(List.of("u2", "N", "t1"), List.of(recer.getReceiverId(), recer.getIsRead(), recer.getTenantId()));
		assertTrue(BpmCirculateUtil.buildCirculateRecerPo(null).isEmpty());
		// The group expands to the two actived employees and is merged with the explicit ids; the
		// result is compared as a set, so duplicates and order are not asserted.
		assertEquals(Set.of(id + "e1", id + "e2", "u3"),
				new HashSet<>(BpmCirculateUtil.conversionNotifyEmployeeIds(List.of(id), List.of(id + "e2", "u3"))));
		// With null groups the explicit ids come back as they are; with empty groups and null ids
		// the result is null.
		assertEquals(List.of("u3"), BpmCirculateUtil.conversionNotifyEmployeeIds(null, List.of("u3")));
		assertNull(BpmCirculateUtil.conversionNotifyEmployeeIds(List.of(), null));
	}

	@Test
	void circulateButton() {
		// Node T1 has the button, and a blank task id passes as well.
		BpmCirculateUtil.checkCirculateButton(id + "t1");
		BpmCirculateUtil.checkCirculateButton(" ");
		// Node T2 has no buttons, so the error carries ERROR_BPMN_NODE_NOT_DESIGNATE_BUTTON and
		// the node's name.
		BaseException e = assertThrows(BaseException.class, () -> BpmCirculateUtil.checkCirculateButton(id + "t2"));
		assertEquals(StateEnum.ERROR_BPMN_NODE_NOT_DESIGNATE_BUTTON.getCode(), e.getState());
		assertTrue(e.getMessage().contains("人事审批"), e.getMessage());
	}

	@Test
	void displayFields() {
		// po points at the test definition, node T1 and the second employee, and its id matches
		// the receiver row; other has an unknown definition, no node and an unknown notifier.
		BpmCirculatePo po = new BpmCirculatePo(id, "b1", id, "i1", "T1", id + "e2", "t", "k", "c", "h");
		po.setId(id);
		BpmCirculatePo other = new BpmCirculatePo(id, "b1", id + "x", "i1", null, "nobody", "t", "k", "c", "h");
		// u1 is the reader whose read flag is looked up; other has no matching row and must read
		// Y.
		BpmCirculateUtil.build(List.of(po, other), "u1");
		assertEquals(List.of("N", "李四", "经理审批", "请假"), List.of(po.getIsRead(), po.getNotifierName(), po.getNodeName(), po.getProcDefName()));
		assertEquals("Y", other.getIsRead());
		assertNull(other.getNotifierName());
		assertNull(other.getNodeName());
		assertNull(other.getProcDefName());
	}
}

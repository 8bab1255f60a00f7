/*
 * Stores action settings for node N1 of a fresh definition id in bpm_define_action_setting and
 * runs them through BpmActionService.execute. It then checks a scratch table created under the
 * same name in both the default and the ext data source. The command holds who=Ann and a business
 * object with code C1 under bo_inst_. The task supplies amount=7, and the node is N1 named
 * Approve. Settings get increasing sn values in the order they are stored. After each test both
 * tables are dropped and the definition's settings deleted.
 */
package com.lc.ibps.bpmn.strategy.action.setting;

import static org.junit.jupiter.api.Assertions.*;

import com.lc.ibps.base.bo.model.BoDefModel;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.bpmn.api.exception.WorkFlowException;
import com.lc.ibps.bpmn.api.model.delegate.BpmVariable;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmActionService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.config.BpmnAsyncConfiguration;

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
 * Action settings run through BpmActionServiceImpl.execute on a business table of each data source.
 */
@SpringJUnitConfig(BpmnAsyncConfiguration.class)
class BpmActionSettingStrategyTest {
	@Autowired
	BpmActionService service;
	@Autowired
	JdbcTemplateProvider provider;
	/**
	 * The table name embeds the unique definition id, so scratch tables of different runs don't
	 * collide.
	 */
	String def = UniqueIdUtil.getId(), tbl = "t_as_" + def, ext = "dataSourceExt";
	JdbcTemplate db, xdb;
	IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
	int sn;
	IBpmNodeDefine node = new IBpmNodeDefine() {
		public String getNodeId() { return "N1"; }
		public String getName() { return "Approve"; }
		public List<Button> getButtonList() { return null; }
	};
	BpmVariable task = new BpmVariable() {
		public Map<String, Object> getVariables() { return Map.of("amount", 7); }
	};

	@BeforeEach
	void setUp() {
		db = provider.getJdbcTemplate("dataSourceDefault");
		xdb = provider.getJdbcTemplate(ext);
		for (JdbcTemplate j : List.of(db, xdb)) {
			j.execute("create table " + tbl + " (id varchar(64) primary key, code varchar(64), name varchar(64), amount int, dt datetime)");
		}
		// The variables map is mutable because tests add variables to the command later.
		cmd.setVariables(new HashMap<>(Map.of("who", "Ann")));
		BoDefModel boDef = new BoDefModel();
		boDef.setCode("order");
		DataObjectModel bo = new DataObjectModel();
		bo.setBoDef(boDef);
		bo.setData(Map.of("code", "C1"));
		cmd.addTransitVars("bo_inst_", Map.of("order", bo));
	}

	@AfterEach
	void tearDown() {
		for (JdbcTemplate j : List.of(db, xdb)) {
			j.execute("drop table if exists " + tbl);
		}
		db.update("delete from bpm_define_action_setting where proc_def_id = ?", def);
	}

	/** Stores a setting of node N1 (postHandler). */
	void set(String strategy, String json) {
		db.update("insert into bpm_define_action_setting (id, proc_def_id, node_id, setting_type, strategy, def_json, sn) values (?,?,?,?,?,?,?)",
				UniqueIdUtil.getId(), def, "N1", "postHandler", strategy, json, sn++);
	}

	/** A table setting: alias, fields and filter conditions, written with ' for " and a comma after each field. */
	void set(String strategy, String alias, String fields, String relation, String conds) {
		set(strategy, ("{'dsAlias':'" + alias + "','target':'" + tbl + "','targetPk':'id','targetFields':[" + fields
				+ "],'filterConditionFields':{'relation':'" + relation + "','conditions':[" + conds + "]}}").replace('\'', '"').replace(",]", "]"));
	}

	static String f(String field, String fieldType, String type, String value) {
		// Each field object ends in a comma, which the set helper strips before the closing
		// bracket.
		return "{'targetField':'" + field + "','targetFieldType':'" + fieldType + "','sourceType':'" + type + "','sourceValue':'" + value + "'},";
	}

	boolean run() {
		return service.execute(cmd, def, "N1", "postHandler", "agree", node, task);
	}

	void seed(JdbcTemplate j, String... codeNames) {
		for (String cn : codeNames) {
			// Each argument is code/name, split at the slash.
			j.update("insert into " + tbl + " (id, code, name) values (?,?,?)", UniqueIdUtil.getId(), cn.split("/")[0], cn.split("/")[1]);
		}
	}

	List<String> rows(JdbcTemplate j) {
		// concat_ws skips null values, so rows without amount or dt read as just code/name, for
		// example C2/x.
		return j.queryForList("select concat_ws('/', code, name, amount, date(dt)) from " + tbl + " order by code, name", String.class);
	}

	@Test
	void insertTakesEachSourceTypeOnBothPaths() {
		// code comes from the business object field, name from the variable who, amount from the
		// fixed 5, and dt from a fixed date parsed with fmt.
		String fields = f("code", "varchar", "bo", "order.code") + f("name", "varchar", "var", "who") + f("amount", "number", "fixed", "5")
				+ "{'targetField':'dt','targetFieldType':'date','sourceType':'fixed','sourceValue':'2024-01-31','fmt':'yyyy-MM-dd'},";
		set("insert", "", fields, "and", "");
		set("insert", ext, fields, "and", "");
		assertTrue(run());
		// One setting has an empty alias and the other names ext; the same row is expected in each
		// data source.
		assertEquals(List.of("C1/Ann/5/2024-01-31"), rows(db));
		assertEquals(List.of("C1/Ann/5/2024-01-31"), rows(xdb));
	}

	@Test
	void updateChangesOnlyMatchingRows() {
		seed(db, "C1/x", "C2/x");
		seed(xdb, "C1/x", "C2/x");
		// name comes from a script upper-casing who (Ann becomes ANN), and amount from the task
		// variable amount (7).
		String fields = f("name", "varchar", "script", "who.toUpperCase()") + f("amount", "number", "var", "amount");
		set("update", "dataSourceDefault", fields, "and", f("code", "varchar", "bo", "order.code"));
		set("update", ext, fields, "and", f("code", "varchar", "bo", "order.code"));
		assertTrue(run());
		// Only the row matching code = C1 from the business object changes; C2 keeps its values.
		assertEquals(List.of("C1/ANN/7", "C2/x"), rows(db));
		assertEquals(List.of("C1/ANN/7", "C2/x"), rows(xdb));
	}

	@Test
	void deleteByOrAndAndAndEmptyFilter() {
		seed(db, "C1/x", "C2/x", "C3/x");
		seed(xdb, "C1/x", "C1/y", "C2/y");
		set("delete", "", "", "or", f("code", "", "fixed", "C1") + f("code", "", "fixed", "C2"));
		set("delete", ext, "", "and", f("code", "", "fixed", "C1") + f("name", "", "fixed", "y"));
		assertTrue(run());
		// With or, code C1 or C2 removes two of the three db rows. With and on ext, code C1 and
		// name y removes only C1/y.
		assertEquals(List.of("C3/x"), rows(db));
		assertEquals(List.of("C1/x", "C2/y"), rows(xdb));
		db.update("delete from bpm_define_action_setting where proc_def_id = ?", def);
		set("delete", "", "", "and", "");
		// With an empty condition list, the delete removes every row.
		assertTrue(run());
		assertEquals(List.of(), rows(db));
	}

	@Test
	void insertOrUpdateInsertsThenUpdatesOnBothPaths() {
		set("insertOrUpdate", "", f("code", "", "fixed", "C9") + f("name", "", "var", "who"), "and", f("code", "", "fixed", "C9"));
		set("insertOrUpdate", ext, f("code", "", "fixed", "C9") + f("name", "", "var", "who"), "and", f("code", "", "fixed", "C9"));
		assertTrue(run());
		cmd.addVariable("who", "Bob");
		// The first run inserts C9/Ann. The second finds that row through the filter and updates
		// its name to Bob, so one row remains.
		assertTrue(run());
		assertEquals(List.of("C9/Bob"), rows(db));
		assertEquals(List.of("C9/Bob"), rows(xdb));
	}

	@Test
	void executeRunsScriptAndFailingScriptNamesNode() {
		set("execute", "{\"target\":\"cmd.addVariable('out', who + amount + order.get('code') + nodeDef.name)\"}");
		assertTrue(run());
		// The script sees command variables, task variables, business objects by code (order) and
		// nodeDef. Ann, 7, C1 and Approve concatenate to Ann7C1Approve.
		assertEquals("Ann7C1Approve", cmd.getVariable("out"));
		set("execute", "{\"target\":\"throw new IllegalStateException('boom')\"}");
		// The failing setting is stored after the first one. Its error comes back as a
		// WorkFlowException naming the node as Approve(N1) and including the script's message.
		WorkFlowException e = assertThrows(WorkFlowException.class, this::run);
		assertTrue(e.getMessage().contains("Approve(N1)") && e.getMessage().contains("boom"));
	}

	@Test
	void unknownTypeAndNoSettingsGiveFalse() {
		set("execute", "{\"target\":\"cmd.addVariable('out', 1)\"}");
		// An unknown setting type (foo) and a node without settings (N2) both return false.
		// Nothing runs, so out stays unset.
		assertFalse(service.execute(cmd, def, "N1", "foo", "agree", node, task));
		assertFalse(service.execute(cmd, def, "N2", "postHandler", "agree", node, task));
		assertNull(cmd.getVariable("out"));
	}
}

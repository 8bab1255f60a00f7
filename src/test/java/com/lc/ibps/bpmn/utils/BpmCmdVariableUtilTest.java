/*
 * Checks BpmCmdVariableUtil without a Spring context. It covers the setters that fill control
 * variables on a task command, setGlobalVariable, which converts or defaults values by variable
 * definition, and transferVars, which picks the variables handed to templates. Each test builds
 * its own command or map.
 */
package com.lc.ibps.bpmn.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Command variables kept, converted or defaulted; variables passed to templates.
 */
class BpmCmdVariableUtilTest {

	@Test
	void setters() {
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		// With null or blank inputs the expected defaults are true, default and false, plus a
		// startUser key holding null.
		BpmCmdVariableUtil.setIsSaveBusinessData(cmd, null);
		BpmCmdVariableUtil.setSaveBusinessDataMode(cmd, " ");
		BpmCmdVariableUtil.setBpmPermissionIgnore(cmd, null);
		BpmCmdVariableUtil.setBpmStartUser(cmd, "");
		assertEquals(Map.of("isSaveBusinessData_", true, "saveBusinessDataMode_", "default", "takBpmPermissionIgnore_", false),
				Map.of("isSaveBusinessData_", cmd.getVariable("isSaveBusinessData_"), "saveBusinessDataMode_",
						cmd.getVariable("saveBusinessDataMode_"), "takBpmPermissionIgnore_", cmd.getVariable("takBpmPermissionIgnore_")));
		// Map.of rejects null values, so startUser is checked apart from the other three.
		assertTrue(cmd.getVariables().containsKey("startUser"));
		assertNull(cmd.getVariable("startUser"));
	}

	@Test
	void existingValuesConvertedOrReplaced() {
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		cmd.addVariable("isSaveBusinessData_", "false");
		cmd.addVariable("takBpmPermissionIgnore_", "true");
		cmd.addVariable("saveBusinessDataMode_", "table");
		cmd.addVariable("startUser", "u1");
		// A null argument keeps the existing value, converting the string "false" to Boolean; a
		// given argument replaces the existing value, as false and u2 do.
		BpmCmdVariableUtil.setIsSaveBusinessData(cmd, null);
		BpmCmdVariableUtil.setBpmPermissionIgnore(cmd, false);
		BpmCmdVariableUtil.setSaveBusinessDataMode(cmd, null);
		BpmCmdVariableUtil.setBpmStartUser(cmd, "u2");
		assertEquals(Boolean.FALSE, cmd.getVariable("isSaveBusinessData_"));
		assertEquals(Boolean.FALSE, cmd.getVariable("takBpmPermissionIgnore_"));
		assertEquals("table", cmd.getVariable("saveBusinessDataMode_"));
		assertEquals("u2", cmd.getVariable("startUser"));
	}

	@Test
	void globalVariables() {
		// n has an Integer default but must come back as Long; d has no default, b has a string
		// default, and s gets no input.
		List<IBpmVariableDefine> defs = List.of(new BpmVariableDefine("n", "number", 7), new BpmVariableDefine("d", "double", null),
				new BpmVariableDefine("b", "boolean", "false"), new BpmVariableDefine("s", "string", "x"));
		// Inputs are strings converted by type, giving 5L, 1.5 and true; s stays absent even
		// though it has a default, and defaults appear only in the empty-input call below.
		Map<String, Object> params = BpmCmdVariableUtil.setGlobalVariable(Map.of("n", "5", "d", "1.5", "b", "true"), defs, new HashMap<>());
		assertEquals(5L, params.get("n"));
		assertEquals(1.5, params.get("d"));
		assertEquals(true, params.get("b"));
		assertFalse(params.containsKey("s"));
		params = BpmCmdVariableUtil.setGlobalVariable(Map.of(), defs, new HashMap<>());
		assertEquals(7L, params.get("n"));
		assertFalse(params.containsKey("d"));
		assertEquals(false, params.get("b"));
		assertEquals("x", params.get("s"));
		// A non-numeric value for type number must raise NumberFormatException.
		assertThrows(NumberFormatException.class, () -> BpmVariableDefine.getValue("number", "abc"));
	}

	@Test
	void transferVars() {
		// Insertion order matters because the key order is asserted with the flag set.
		Map<String, Object> vars = new LinkedHashMap<>();
		vars.put("assignee_1", "a");
		vars.put("taskCmd", "c");
		vars.put("BO_INST_", "b");
		vars.put("instId", "i1");
		vars.put("CAUSE", "ok");
		vars.put("foo", 1);
		// assignee_1, taskCmd and BO_INST_ are dropped either way; foo is kept only when the flag
		// is true.
		assertEquals(Map.of("instId", "i1", "CAUSE", "ok"), BpmCmdVariableUtil.transferVars(vars, false));
		assertEquals(List.of("instId", "CAUSE", "foo"), List.copyOf(BpmCmdVariableUtil.transferVars(vars, true).keySet()));
		assertTrue(BpmCmdVariableUtil.transferVars(null, false).isEmpty());
	}
}

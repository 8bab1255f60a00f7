/*
 * Contract for a process action: variables for the process, and transit variables that live only
 * within this action.
 */
package com.lc.ibps.bpmn.api.cmd;

import java.util.Map;

/**
 * 流程动作命令：流程变量与只在本次动作中传递的变量。
 */
public interface ActionCmd {

	Object getVariable(String key);

	void addVariable(String key, Object value);

	Map<String, Object> getVariables();

	Object getTransitVars(String key);

	void addTransitVars(String key, Object value);
}

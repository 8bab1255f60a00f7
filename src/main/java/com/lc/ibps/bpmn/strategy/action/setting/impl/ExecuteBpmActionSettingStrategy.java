/*
 * Runs a Groovy script stored as the target of an action setting, using the variables the base
 * class builds for the node, and turns any failure into a WorkFlowException that names the node.
 */
package com.lc.ibps.bpmn.strategy.action.setting.impl;

import com.lc.ibps.base.core.engine.script.GroovyScriptEngine;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.exception.WorkFlowException;
import com.lc.ibps.bpmn.api.model.delegate.BpmVariable;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.strategy.action.setting.AbsBpmActionSettingStrategy;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 *
 * <pre>
 * 描述：流程节点动作数据定义，策略实现-脚本执行
 * </pre>
 */
@Service
public class ExecuteBpmActionSettingStrategy extends AbsBpmActionSettingStrategy{
	private GroovyScriptEngine groovyScriptEngine;

	@Autowired
	public void setGroovyScriptEngine(GroovyScriptEngine groovyScriptEngine) {
		this.groovyScriptEngine = groovyScriptEngine;
	}

	@Override
	public void execute(ActionCmd cmd, Map<String, Object> targetMap, IBpmNodeDefine nodeDef, BpmVariable delegateTask) {

		// For this strategy the target key holds script text rather than a table name; a blank or
		// missing script makes the action do nothing.
		String script = MapUtil.getString(targetMap, KEY_TARGET);
		if (StringUtil.isBlank(script)) {
			return;
		}

		Map<String, Object> variables = getVariables(cmd, nodeDef, delegateTask);
		try {
			this.groovyScriptEngine.execute(script, variables);
		} catch (Exception e) {
			// Any exception from the engine is rethrown as a WorkFlowException whose message,
			// split by HTML line breaks, holds the node name and id, the cause's message, the
			// script and the variables map; the original exception is not attached as a cause.
			StringBuffer sb = new StringBuffer();
			sb.append("<br/><br/>流程在节点：").append(nodeDef.getName()).append("(").append(nodeDef.getNodeId()).append(")").append("执行script时出现异常情况！");
			sb.append("<br/>请联系管理员！");
			sb.append("<br/>可能原因为：").append(e.getMessage());
			sb.append("<br/>执行脚本为：").append(script);
			sb.append("脚本变量：").append(variables.toString());
			throw new WorkFlowException(sb.toString());
		}
	}
}

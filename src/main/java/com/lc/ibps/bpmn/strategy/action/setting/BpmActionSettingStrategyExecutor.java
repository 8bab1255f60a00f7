/*
 * Runs a node's action settings in list order. Spring injects the map of all strategy beans
 * through an instance setter that stores it in a static field, so the static execute works only
 * after this component has been created. The first unknown strategy name, or a strategy that
 * throws, stops the settings after it.
 */
package com.lc.ibps.bpmn.strategy.action.setting;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.exception.WorkFlowException;
import com.lc.ibps.bpmn.api.model.delegate.BpmVariable;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineActionSettingPo;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 流程节点动作数据定义的执行器：按顺序把每个定义交给它所指的策略 bean
 * （策略代码 + "BpmActionSettingStrategy"，例如 insert 对应 insertBpmActionSettingStrategy）。
 */
@Component
public class BpmActionSettingStrategyExecutor {
	/**
	 * Static so execute can be called without a bean reference; null until the setter runs.
	 */
	private static Map<String, BpmActionSettingStrategy> strategies;

	/**
	 * 容器中全部策略 bean，键为 bean 名。
	 */
	@Autowired
	public void setStrategies(Map<String, BpmActionSettingStrategy> strategies) {
		BpmActionSettingStrategyExecutor.strategies = strategies;
	}

	public static void execute(ActionCmd cmd, List<BpmDefineActionSettingPo> settings, IBpmNodeDefine nodeDef, BpmVariable delegateTask) {
		for (BpmDefineActionSettingPo setting : settings) {
			BpmActionSettingStrategy strategy = strategies.get(StringUtil.build(setting.getStrategy(), "BpmActionSettingStrategy"));
			// Thrown before this setting runs; settings earlier in the list have already been
			// applied.
			if (strategy == null) {
				throw new WorkFlowException(StringUtil.build("未知的动作数据定义策略：", setting.getStrategy()));
			}
			strategy.execute(cmd, setting, nodeDef, delegateTask);
		}
	}
}

package com.lc.ibps.bpmn.repository;

import com.lc.ibps.bpmn.persistence.entity.BpmDefineActionSettingPo;

import java.util.List;

/**
 * <pre>
 * 描述：流程节点动作数据定义 仓库接口
 * </pre>
 */
public interface BpmDefineActionSettingRepository {

	/**
	 * 节点执行时要运行的动作数据定义，按 sn 排序。
	 *
	 * @param settingType 定义类型
	 * @param procDefId 流程定义ID
	 * @param nodeId 节点ID
	 * @param actionName 动作名；没有动作名的定义对所有动作生效
	 */
	List<BpmDefineActionSettingPo> findByExecute(String settingType, String procDefId, String nodeId, String actionName);
}

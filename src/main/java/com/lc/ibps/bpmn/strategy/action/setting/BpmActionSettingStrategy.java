package com.lc.ibps.bpmn.strategy.action.setting;

import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.model.delegate.BpmVariable;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineActionSettingPo;

import java.util.Map;

/**
 *
 * <pre>
 * 描述：流程节点动作数据定义，策略实现
 * </pre>
 */
public interface BpmActionSettingStrategy {

	/**
	 * Keys read from the target map passed to execute. A blank dsAlias, or one equal to the
	 * current data source, means the statement runs on the current connection; any other alias
	 * gets its own JdbcTemplate.
	 */
	public final static String KEY_DS_ALIAS = "dsAlias";
	public final static String KEY_TARGET = "target";
	/**
	 * Primary-key column. The insert strategies add a generated id under this name when no target
	 * field already names it.
	 */
	public final static String KEY_TARGET_PK = "targetPk";
	// 筛选条件字段定义
	public final static String KEY_FILTER_CONDITION_FIELDS = "filterConditionFields";
	// 目标字段定义
	public final static String KEY_TARGET_FIELDS = "targetFields";
	// 字段名
	public final static String KEY_TARGET_FIELD = "targetField";
	// 字段类型
	public final static String KEY_TARGET_FIELD_TYPE = "targetFieldType";
	// 字段设置类型
	public final static String KEY_SOURCE_TYPE = "sourceType";
	// 字段设置值
	public final static String KEY_SOURCE_VALUE = "sourceValue";
	// 时间类型字段格式化
	public final static String KEY_SOURCE_FMT = "fmt";

	/**
	 * 流程节点动作数据定义
	 * 
	 * <pre>
	 * 实现流程节点，执行动作数据定义
	 * </pre> *
	 * @param cmd
	 *            流程命令数据对象
	 * @param actionSetting
	 *            流程节点动作数据定义
	 * @param nodeDef
	 *            流程节点定义
	 * @param delegateTask
	 *            任务处理对象
	 */
	void execute(ActionCmd cmd, BpmDefineActionSettingPo actionSetting, IBpmNodeDefine nodeDef, BpmVariable delegateTask);

	/**
	 * 
	 * <pre>
	 * 流程节点动作数据定义
	 * </pre>
	 *
	 * @param cmd
	 * @param targetMap
	 * @param nodeDef
	 * @param delegateTask
	 */
	void execute(ActionCmd cmd, Map<String, Object> targetMap, IBpmNodeDefine nodeDef, BpmVariable delegateTask);
}

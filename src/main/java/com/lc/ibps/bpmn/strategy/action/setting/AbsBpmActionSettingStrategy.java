/*
 * Base for strategies that apply action-setting definitions. The execute method parses the
 * definition JSON and passes the resulting map to the map-taking execute overload. The helpers
 * chain together: getBoInstDataMap and getAllVariables supply the inputs that getVariables merges
 * into the script variables. createTargetField and createWhereSql take all three to resolve each
 * field value. createWhereSql also numbers its placeholders so the caller can bind the returned
 * values in order. The Groovy engine is injected by setter and is used only for script-sourced
 * values.
 */
package com.lc.ibps.bpmn.strategy.action.setting;

import cn.hutool.core.date.DateUtil;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.engine.script.GroovyScriptEngine;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.optional.Pair;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.exception.WorkFlowException;
import com.lc.ibps.bpmn.api.model.delegate.BpmVariable;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineActionSettingPo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 流程节点动作数据定义，策略基类：读取定义、取值、拼接条件。
 *
 * <pre>
 * 定义（BpmDefineActionSettingPo.defJson）为 JSON 对象，键为 KEY_* 的名称：
 * {
 *   "dsAlias": "dataSourceExt",            数据源别名，空或等于当前数据源时走当前连接
 *   "target": "t_order",                   目标表（execute 策略：Groovy 脚本）
 *   "targetPk": "id",                      主键列，插入时字段中没有它则生成
 *   "targetFields": [                      设置的字段
 *     {"targetField": "name", "targetFieldType": "varchar", "sourceType": "var", "sourceValue": "userName"},
 *     {"targetField": "day", "targetFieldType": "date", "sourceType": "fixed", "sourceValue": "2024-01-31", "fmt": "yyyy-MM-dd"}
 *   ],
 *   "filterConditionFields": {             筛选条件
 *     "relation": "and",                   and（默认）或 or
 *     "conditions": [                      条件字段，键同 targetFields，条件为 "字段 = 值"
 *       {"targetField": "code", "sourceType": "bo", "sourceValue": "order.code"}
 *     ]
 *   }
 * }
 *
 * 取值类型（sourceType）：
 *   fixed  固定值：sourceValue 本身；
 *   bo     表单（BO）字段：sourceValue 为 "BO编码.字段名"，取命令 "bo_inst_" 中该 BO 的字段值；
 *   var    流程变量：sourceValue 为变量名；
 *   script 脚本：sourceValue 为 Groovy 脚本，以 getVariables 的变量执行，取其返回值。
 * fmt 不为空时，字符串值按该日期格式转为日期。
 * 字段类型（targetFieldType）：varchar、number、date、clob，决定 MyBatis 占位符的 jdbcType。
 * 条件为空时条件串为 "1=1"（匹配全部行）。
 * </pre>
 */
public abstract class AbsBpmActionSettingStrategy implements BpmActionSettingStrategy {
	// 条件组的关系（and/or）
	public final static String KEY_RELATION = "relation";
	// 条件组的条件列表
	public final static String KEY_CONDITIONS = "conditions";

	/**
	 * Compared case-sensitively in createTargetField, so a value such as "Fixed" ends in the
	 * unknown-type error.
	 */
	public final static String SOURCE_TYPE_FIXED = "fixed";
	public final static String SOURCE_TYPE_BO = "bo";
	public final static String SOURCE_TYPE_VAR = "var";
	public final static String SOURCE_TYPE_SCRIPT = "script";

	/**
	 * createWhereSql 的起始序号取此值时，条件使用按位置绑定的 "?" 占位符（JdbcTemplate）。
	 */
	public final static int POSITIONAL = -1;

	/**
	 * Keys are lower case because createJdbcType lowers its input before the lookup. Map.of makes
	 * this table immutable.
	 */
	private static final Map<String, String> JDBC_TYPES = Map.of("varchar", "VARCHAR", "number", "NUMERIC", "date",
			"TIMESTAMP", "clob", "CLOB");

	/**
	 * Null until Spring calls the setter; only the script source type needs it.
	 */
	private GroovyScriptEngine scriptEngine;

	@Autowired
	public void setScriptEngine(GroovyScriptEngine scriptEngine) {
		this.scriptEngine = scriptEngine;
	}

	@Override
	public void execute(ActionCmd cmd, BpmDefineActionSettingPo actionSetting, IBpmNodeDefine nodeDef, BpmVariable delegateTask) {
		// Parses defJson into a map and hands it, with the other arguments unchanged, to the
		// map-taking execute overload.
		execute(cmd, JacksonUtil.toMap(actionSetting.getDefJson()), nodeDef, delegateTask);
	}

	/**
	 * 命令中 "bo_inst_" 的表单数据，键为 BO 编码；没有时为空 Map。
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, DataObjectModel> getBoInstDataMap(ActionCmd cmd) {
		// A value that is not a Map fails the cast with ClassCastException. A Map with other value
		// types passes this unchecked cast and fails only when an entry is used as a
		// DataObjectModel.
		Object boInstData = cmd.getTransitVars("bo_inst_");
		// A fresh HashMap when the transit variable is absent, so the result is never null.
		return boInstData == null ? new HashMap<>() : (Map<String, DataObjectModel>) boInstData;
	}

	/**
	 * 流程变量：任务的变量，再以命令的变量覆盖同名者。
	 */
	protected Map<String, Object> getAllVariables(ActionCmd cmd, BpmVariable delegateTask) {
		Map<String, Object> variables = new HashMap<>();
		if (delegateTask != null && delegateTask.getVariables() != null) {
			variables.putAll(delegateTask.getVariables());
		}
		// Example: task variables {x=1, y=3} and command variables {x=2} give {x=2, y=3}.
		if (cmd.getVariables() != null) {
			variables.putAll(cmd.getVariables());
		}
		return variables;
	}

	protected Map<String, Object> getVariables(ActionCmd cmd, IBpmNodeDefine nodeDef, BpmVariable delegateTask) {
		// Builds both inputs afresh on every call. Callers that also pass them to
		// createTargetField can fetch them once and use the five-argument overload instead.
		return getVariables(cmd, nodeDef, delegateTask, getBoInstDataMap(cmd), getAllVariables(cmd, delegateTask));
	}

	/**
	 * 脚本变量：各流程变量（按变量名），各 BO 数据（按 BO 编码），以及 cmd、nodeDef、delegateTask。
	 */
	protected Map<String, Object> getVariables(ActionCmd cmd, IBpmNodeDefine nodeDef, BpmVariable delegateTask,
			Map<String, DataObjectModel> boInstDataMap, Map<String, Object> bpmVariables) {
		// Copied so the caller's variable map is not changed. Later puts win: a BO code equal to a
		// variable name replaces that variable, and the names cmd, nodeDef and delegateTask
		// replace any variable or BO of the same name.
		Map<String, Object> variables = new HashMap<>(bpmVariables);
		variables.putAll(boInstDataMap);
		variables.put("cmd", cmd);
		variables.put("nodeDef", nodeDef);
		variables.put("delegateTask", delegateTask);
		return variables;
	}

	/**
	 * 字段名及其值，值按 sourceType 取得（见类说明）。
	 */
	protected Pair<String, Object> createTargetField(Map<String, DataObjectModel> boInstDataMap, Map<String, Object> bpmVariables,
			Map<String, Object> variables, Map<String, Object> targetField, BpmVariable delegateTask) {
		// A sourceType matching none of the four constants ends in the unknown-type error below.
		String sourceType = MapUtil.getString(targetField, KEY_SOURCE_TYPE);
		Object sourceValue = MapUtil.get(targetField, KEY_SOURCE_VALUE);
		// The string form is used by the bo, var and script types. The fixed type keeps the
		// original object, so a JSON number stays a number.
		String source = sourceValue == null ? null : sourceValue.toString();
		Object value;
		if (SOURCE_TYPE_BO.equals(sourceType)) {
			// Splits at the first dot: "order.code" gives BO code "order" and field "code". A
			// source without a dot makes indexOf return -1, and substring then throws.
			int dot = source.indexOf('.');
			DataObjectModel boData = boInstDataMap.get(source.substring(0, dot));
			// A BO code absent from the command yields null rather than an error.
			value = boData == null ? null : boData.get(source.substring(dot + 1));
		} else if (SOURCE_TYPE_VAR.equals(sourceType)) {
			// A missing variable name also yields null.
			value = bpmVariables.get(source);
		} else if (SOURCE_TYPE_SCRIPT.equals(sourceType)) {
			try {
				// The script sees the merged variables, so it can read process variables, BO data
				// by code, and cmd, nodeDef and delegateTask.
				value = scriptEngine.execute(source, variables);
			} catch (Exception e) {
				// Wraps any script failure with the target field and the script text, so the
				// failing setting can be identified.
				throw new WorkFlowException(StringUtil.build("字段 ", MapUtil.getString(targetField, KEY_TARGET_FIELD),
						" 的脚本执行失败：", e.getMessage(), "，脚本为：", source));
			}
		} else if (SOURCE_TYPE_FIXED.equals(sourceType)) {
			value = sourceValue;
		} else {
			throw new WorkFlowException(StringUtil.build("未知的取值类型：", sourceType));
		}
		String fmt = MapUtil.getString(targetField, KEY_SOURCE_FMT);
		// Only non-blank strings are parsed. A Date, a number, null or a blank string passes
		// through unchanged even when fmt is set.
		if (StringUtil.isNotBlank(fmt) && value instanceof String && StringUtil.isNotBlank((String) value)) {
			// Rebuilt from the parsed millisecond time as a plain java.util.Date rather than the
			// library's own date subclass.
			value = new Date(DateUtil.parse((String) value, fmt).getTime());
		}
		return Pair.of(MapUtil.getString(targetField, KEY_TARGET_FIELD), value);
	}

	/**
	 * 条件串及其值（按占位符的顺序）。startIndex 不小于 0 时占位符为 #{p&lt;startIndex&gt;}、#{p&lt;startIndex+1&gt;}…
	 * （MyBatis）；为 POSITIONAL 时为 "?"（JdbcTemplate）。
	 */
	@SuppressWarnings("unchecked")
	protected Pair<String, List<Object>> createWhereSql(Map<String, DataObjectModel> boInstDataMap, Map<String, Object> bpmVariables,
			Map<String, Object> variables, BpmVariable delegateTask, Map<String, Object> filterConditionFields, int startIndex) {
		// Values are appended in the same order as the placeholders, which positional "?" binding
		// relies on.
		List<Object> values = new ArrayList<>();
		List<Map<String, Object>> conditions = (List<Map<String, Object>>) MapUtil.get(filterConditionFields, KEY_CONDITIONS);
		if (BeanUtils.isEmpty(conditions)) {
			return Pair.of("1=1", values);
		}
		// Anything but "or", in any letter case, gives "and"; this includes a missing relation.
		String relation = "or".equalsIgnoreCase(MapUtil.getString(filterConditionFields, KEY_RELATION)) ? " or " : " and ";
		// The parentheses keep an "or" group from mixing with conditions the caller adds around
		// it.
		StringJoiner joiner = new StringJoiner(relation, "(", ")");
		for (Map<String, Object> condition : conditions) {
			Pair<String, Object> pair = createTargetField(boInstDataMap, bpmVariables, variables, condition, delegateTask);
			// The index is startIndex plus the number of values already added. Example: startIndex
			// 2 with conditions code (varchar) and day (date) gives (code = #{p2,jdbcType=VARCHAR}
			// and day = #{p3,jdbcType=TIMESTAMP}). The caller must pick a startIndex past any
			// p-indexes it already uses.
			String placeholder = startIndex < 0 ? "?"
					: StringUtil.build("#{p", startIndex + values.size(), createJdbcType(MapUtil.getString(condition, KEY_TARGET_FIELD_TYPE)), "}");
			// The field name goes into the SQL text as given, while each value is bound through
			// its placeholder.
			joiner.add(StringUtil.build(pair.getFirst(), " = ", placeholder));
			values.add(pair.getSecond());
		}
		return Pair.of(joiner.toString(), values);
	}

	/**
	 * 字段类型对应的 MyBatis 占位符片段，例如 "date" 得 ",jdbcType=TIMESTAMP"；未知或为空时为 ""。
	 */
	protected String createJdbcType(String targetFieldType) {
		// The lookup ignores letter case: "DATE" and "date" both give TIMESTAMP.
		String jdbcType = targetFieldType == null ? null : JDBC_TYPES.get(targetFieldType.toLowerCase());
		return jdbcType == null ? "" : StringUtil.build(",jdbcType=", jdbcType);
	}
}

/*
 * Runs a configured "update" action against a business table while a process step executes.
 * execute compares the configured datasource alias with the thread's current one. A different,
 * non-blank alias sends the work to external, which builds SQL with "?" placeholders and runs it
 * through a JdbcTemplate for that alias. Otherwise normal builds SQL with numbered "#{pN...}"
 * parameters and runs it through the MyBatis provider on the current datasource. Both paths gather
 * business-object data and variables from the command, emit one SET entry per configured target
 * field, append a WHERE clause built from the filter conditions, and pass one value array: set
 * values first, then the where values.
 */
package com.lc.ibps.bpmn.strategy.action.setting.impl;

import cn.hutool.core.util.StrUtil;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.optional.Pair;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.mybatis.MybatisTemplateProvider;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.model.delegate.BpmVariable;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.strategy.action.setting.AbsBpmActionSettingStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * <pre>
 *  更新业务表策略。
 * </pre>
 */
@Service
public class UpdateBpmActionSettingStrategy extends AbsBpmActionSettingStrategy {
	private static Logger logger = LoggerFactory.getLogger(UpdateBpmActionSettingStrategy.class);
	
	/**
	 * Injected through the setter below and used only by normal, which runs the named-parameter
	 * statement on the current datasource.
	 */
	private MybatisTemplateProvider mybatisTemplateProvider;
	
	/**
	 * Supplies a JdbcTemplate per datasource alias and is used only by external.
	 */
	private JdbcTemplateProvider jdbcTemplateProvider;
	
	@Autowired
	public void setMybatisTemplateProvider(MybatisTemplateProvider mybatisTemplateProvider) {
		this.mybatisTemplateProvider = mybatisTemplateProvider;
	}
	
	@Autowired
	public void setJdbcTemplateProvider(JdbcTemplateProvider jdbcTemplateProvider) {
		this.jdbcTemplateProvider = jdbcTemplateProvider;
	}
	
	/**
	 * Picks the path by alias. For example, dsAlias "erp" with current "master" goes to external,
	 * while a blank dsAlias, or one equal to the current alias, goes to normal.
	 */
	@Override
	public void execute(ActionCmd cmd, Map<String, Object> targetMap, IBpmNodeDefine nodeDef,BpmVariable delegateTask) {
		final String dsAlias = MapUtil.getString(targetMap, KEY_DS_ALIAS);
		// The thread may have no datasource set. Falling back to the default alias lets a dsAlias
		// that names the default still take the normal path instead of opening an external
		// connection.
		String curDs = DbContextHolder.getDataSource();
		if (StrUtil.isBlank(curDs)) {
			curDs = DataSourceUtil.getDefaultDsAlias();
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug("==> curDs : {}, dsAlias: {}",curDs, dsAlias);
		}
		
		if (!StringUtil.isBlank(dsAlias) && !dsAlias.equals(curDs)) {
			external(dsAlias, cmd, targetMap, nodeDef, delegateTask);
		} else {
			normal(cmd, targetMap, nodeDef, delegateTask);
		}
	}
	
	/**
	 * 在外部数据源上执行更新SQL
	 *
	 * @param dsAlias
	 * @param cmd
	 * @param targetMap
	 * @param nodeDef
	 * @param delegateTask
	 */
	private void external(String dsAlias, ActionCmd cmd, Map<String, Object> targetMap, IBpmNodeDefine nodeDef, BpmVariable delegateTask) {
		// Builds "update <target> set a=?,b=? where ..." with positional placeholders. Values are
		// bound in the order of targetFields, so for fields a and b the array is [valueA, valueB],
		// followed by the filter's values.
		JdbcTemplate jdbcTemplate = this.jdbcTemplateProvider.getJdbcTemplate(dsAlias);
		StringBuilder sqlBuilder = new StringBuilder();
		String targetTableName = MapUtil.getString(targetMap, KEY_TARGET);
		sqlBuilder.append("update ").append(targetTableName).append(" set ");

		// getVariables takes the business-object map and the process variables as arguments, so
		// these two lookups must run before it.
		Map<String, DataObjectModel> boInstDataMap = getBoInstDataMap(cmd);
		Map<String, Object> bpmVariables = getAllVariables(cmd, delegateTask);
		Map<String, Object> variables = getVariables(cmd, nodeDef, delegateTask, boInstDataMap, bpmVariables);

		// 设置字段。
		List<Map<String, Object>> targetFields = (List<Map<String, Object>>) MapUtil.get(targetMap, KEY_TARGET_FIELDS);
		StringJoiner fieldJoiner = new StringJoiner(",");
		List<Object> fieldValues = new ArrayList<>();

		// For each entry, createTargetField yields the column name and its value. The list order
		// fixes both the column order in SET and the value order in the array.
		for (Map<String, Object> targetField : targetFields) {
			Pair<String, Object> pair = this.createTargetField(boInstDataMap, bpmVariables, variables, targetField, delegateTask);
			fieldJoiner.add(StringUtil.build(pair.getFirst(), "=?"));
			fieldValues.add(pair.getSecond());
		}
		sqlBuilder.append(fieldJoiner.toString());

		// 创建where 条件。
		Map<String, Object> filterConditionFields = (Map<String, Object>) MapUtil.get(targetMap, KEY_FILTER_CONDITION_FIELDS);
		// POSITIONAL is passed where normal passes a start index, so that the where clause fits
		// the "?" style and its values can simply follow the set values.
		Pair<String, List<Object>> wherePair = this.createWhereSql(boInstDataMap, bpmVariables, variables, delegateTask, filterConditionFields, POSITIONAL);
		sqlBuilder.append(" where ").append(wherePair.getFirst());
		fieldValues.addAll(wherePair.getSecond());
		jdbcTemplate.update(sqlBuilder.toString(), fieldValues.toArray());
	}
	
	/**
	 * 在当前数据源上执行更新SQL
	 *
	 * @param cmd
	 * @param targetMap
	 * @param nodeDef
	 * @param delegateTask
	 */
	private void normal(ActionCmd cmd, Map<String, Object> targetMap, IBpmNodeDefine nodeDef, BpmVariable delegateTask) {
		StringBuilder sqlBuilder = new StringBuilder();
		String targetTableName = MapUtil.getString(targetMap, KEY_TARGET);
		sqlBuilder.append("update ").append(targetTableName).append(" set ");

		Map<String, DataObjectModel> boInstDataMap = getBoInstDataMap(cmd);
		Map<String, Object> bpmVariables = getAllVariables(cmd, delegateTask);
		Map<String, Object> variables = getVariables(cmd, nodeDef, delegateTask, boInstDataMap, bpmVariables);

		// 设置字段。
		List<Map<String, Object>> targetFields = (List<Map<String, Object>>) MapUtil.get(targetMap, KEY_TARGET_FIELDS);
		StringJoiner fieldJoiner = new StringJoiner(",");

		List<Object> fieldValues = new ArrayList<>();
		// Numbers the SET parameters from 0. Fields a and b become "a=#{p0...},b=#{p1...}", with
		// the JDBC type text from createJdbcType for each field's configured type placed inside
		// the braces.
		int idx = 0;
		for (Map<String, Object> targetField : targetFields) {
			Pair<String, Object> pair = this.createTargetField(boInstDataMap, bpmVariables, variables, targetField, delegateTask);
			String targetFieldType = MapUtil.getString(targetField, KEY_TARGET_FIELD_TYPE);
			fieldJoiner.add(StringUtil.build(pair.getFirst(), "=#{p",idx++, this.createJdbcType(targetFieldType), "}"));
			fieldValues.add(pair.getSecond());
		}
		sqlBuilder.append(fieldJoiner.toString());

		// 创建where 条件。
		Map<String, Object> filterConditionFields = (Map<String, Object>) MapUtil.get(targetMap, KEY_FILTER_CONDITION_FIELDS);
		// Passes the number of set values (2 for fields a and b) so the where clause's parameters
		// can follow them in the same array, after positions 0 and 1.
		Pair<String, List<Object>> wherePair = this.createWhereSql(boInstDataMap, bpmVariables, variables, delegateTask, filterConditionFields, fieldValues.size());
		sqlBuilder.append(" where ").append(wherePair.getFirst());
		fieldValues.addAll(wherePair.getSecond());
		// Array position N holds the value for #{pN}, because set values were added in the same
		// order that idx was incremented.
		mybatisTemplateProvider.execute(sqlBuilder.toString(), fieldValues.toArray());
	}
}

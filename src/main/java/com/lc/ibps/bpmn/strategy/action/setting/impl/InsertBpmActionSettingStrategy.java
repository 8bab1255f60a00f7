/*
 * Inserts one row into the table named in the action setting, with one column per entry of the
 * target field list. execute chooses the data source as the delete strategy does: a blank alias,
 * or one equal to the current or default alias, takes the MyBatis path, and any other alias uses a
 * JdbcTemplate for that alias. Both paths get each column's name and value from createTargetField
 * and keep column names, placeholders and values in three lists of the same order. When the field
 * list does not already name the primary key column, they add it with a generated id.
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
import com.lc.ibps.base.framework.id.UniqueIdUtil;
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
 *
 * <pre>
 * 描述：流程节点动作数据定义，策略实现-插入
 * </pre>
 */
@Service
public class InsertBpmActionSettingStrategy extends AbsBpmActionSettingStrategy{
	private static Logger logger=LoggerFactory.getLogger(InsertBpmActionSettingStrategy.class);
	private MybatisTemplateProvider mybatisTemplateProvider;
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
	 * The thread's data source, or the default alias when none is set, is compared exactly with
	 * dsAlias; only a non-blank, different alias leads to the external path.
	 */
	@Override
	public void execute(ActionCmd cmd, Map<String, Object> targetMap, IBpmNodeDefine nodeDef, BpmVariable delegateTask) {
		String dsAlias = MapUtil.getString(targetMap, KEY_DS_ALIAS);
		String curDs = DbContextHolder.getDataSource();
		if(StrUtil.isBlank(curDs)){
			curDs = DataSourceUtil.getDefaultDsAlias();
		}
		if(logger.isDebugEnabled()){
			logger.debug("==> curDs : {}, dsAlias: {}" ,curDs, dsAlias);
		}
		if(StringUtil.isBlank(dsAlias) || dsAlias.equals(curDs)){
			normal(cmd, targetMap, nodeDef, delegateTask);
		} else {
			external(dsAlias, cmd, targetMap, nodeDef, delegateTask);
		}
	}

	/**
	 * Builds "insert into <table>(cols) VALUES(?,...)" and runs it through the JdbcTemplate of the
	 * given alias, binding values by position.
	 */
	private void external(String dsAlias, ActionCmd cmd, Map<String, Object> targetMap, IBpmNodeDefine nodeDef, BpmVariable delegateTask) {
		JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getJdbcTemplate(dsAlias);
		// 插入SQL
		StringBuilder sqlBuilder = new StringBuilder();
		String targetTableName = MapUtil.getString(targetMap, KEY_TARGET);
		sqlBuilder.append("insert into ").append(targetTableName);

		// 控件型数据
		Map<String, DataObjectModel> boInstDataMap = this.getBoInstDataMap(cmd);
		// 流程变量数据
		Map<String, Object> bpmVariables = this.getAllVariables(cmd, delegateTask);
		// 脚本执行参数
		Map<String, Object> variables = this.getVariables(cmd, nodeDef, delegateTask, boInstDataMap, bpmVariables);

		String targetPk = MapUtil.getString(targetMap, KEY_TARGET_PK);
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> targetFields = (List<Map<String,Object>>) MapUtil.get(targetMap, KEY_TARGET_FIELDS);

		StringJoiner fieldJoiner = new StringJoiner(",");
		StringJoiner fieldValueJoiner = new StringJoiner(",");
		List<Object> fieldValues = new ArrayList<>();
		Pair<String, Object> pair = null;
		boolean hasPk = false;
		// The target field list must be present, since the loop iterates it directly. The joiners
		// and the value list grow together, so the n-th "?" binds the n-th value.
		for(Map<String, Object> targetField : targetFields){
			pair = createTargetField(boInstDataMap, bpmVariables, variables, targetField, delegateTask);
			fieldJoiner.add(pair.getFirst());
			fieldValueJoiner.add("?");
			fieldValues.add(pair.getSecond());

			// The key match ignores case, so a field "id" counts as key "ID" and no second key
			// column is added.
			if(StringUtil.isNotBlank(targetPk) && targetPk.equalsIgnoreCase(pair.getFirst())){
				hasPk = true;
			}
		}
		// Example: fields name and age with targetPk "ID" give "insert into t(name,age,ID)
		// VALUES(?,?,?)" with values [name value, age value, new id]. A blank targetPk adds
		// nothing.
		if(StringUtil.isNotBlank(targetPk) && !hasPk){
			fieldJoiner.add(targetPk);
			fieldValueJoiner.add("?");
			fieldValues.add(UniqueIdUtil.getId());
		}

		sqlBuilder.append("(").append(fieldJoiner.toString()).append(")");
		sqlBuilder.append(" VALUES(").append(fieldValueJoiner.toString()).append(")");
		// execute SQL
		jdbcTemplate.update(sqlBuilder.toString(), fieldValues.toArray());
	}
	
	/**
	 * Builds columns and values the same way as the external path, but with named placeholders for
	 * the MyBatis provider on the current data source.
	 */
	@SuppressWarnings("unchecked")
	private void normal(ActionCmd cmd, Map<String, Object> targetMap, IBpmNodeDefine nodeDef, BpmVariable delegateTask) {
		// 插入SQL
		StringBuilder sqlBuilder = new StringBuilder();
		String targetTableName = MapUtil.getString(targetMap, KEY_TARGET);
		sqlBuilder.append("insert into ").append(targetTableName);

		// 控件型数据
		Map<String, DataObjectModel> boInstDataMap = this.getBoInstDataMap(cmd);
		// 流程变量数据
		Map<String, Object> bpmVariables = this.getAllVariables(cmd, delegateTask);
		// 脚本执行参数
		Map<String, Object> variables = this.getVariables(cmd, nodeDef, delegateTask, boInstDataMap, bpmVariables);

		String targetPk = MapUtil.getString(targetMap, KEY_TARGET_PK);
		List<Map<String, Object>> targetFields = (List<Map<String,Object>>) MapUtil.get(targetMap, KEY_TARGET_FIELDS);

		StringJoiner fieldJoiner = new StringJoiner(",");
		StringJoiner fieldValueJoiner = new StringJoiner(",");
		List<Object> fieldValues = new ArrayList<>();
		Pair<String, Object> pair = null;
		boolean hasPk = false;
		// Numbers the parameters p0, p1, ... in step with fieldValues, covering both the field
		// placeholders and the generated key placeholder.
		int idx = 0;
		for(Map<String, Object> targetField : targetFields){
			pair = createTargetField(boInstDataMap, bpmVariables, variables, targetField, delegateTask);
			fieldJoiner.add( pair.getFirst());
			String targetFieldType = MapUtil.getString(targetField, KEY_TARGET_FIELD_TYPE);
			// Each placeholder is "#{p", the index, whatever createJdbcType returns for the
			// field's type, and "}", so two fields give p0 and p1, which match fieldValues[0] and
			// [1].
			fieldValueJoiner.add(StringUtil.build("#{p", idx++,createJdbcType(targetFieldType),"}"));
			fieldValues.add(pair.getSecond());

			if(StringUtil.isNotBlank(targetPk) && targetPk.equalsIgnoreCase(pair.getFirst())){
				hasPk = true;
			}
		}
		if(StringUtil.isNotBlank(targetPk) && !hasPk){
			fieldJoiner.add(targetPk);
			// The generated key takes the next index with no JDBC type suffix, for example #{p2}
			// after two fields.
			fieldValueJoiner.add(StringUtil.build("#{p", idx++,"}"));
			fieldValues.add(UniqueIdUtil.getId());
		}

		sqlBuilder.append("(").append(fieldJoiner.toString()).append(")");
		sqlBuilder.append(" VALUES(").append(fieldValueJoiner.toString()).append(")");
		// execute SQL
		this.mybatisTemplateProvider.execute(sqlBuilder.toString(), fieldValues.toArray());
	}
}

/*
 * Deletes rows from the table named in the action setting, using a where clause built from the
 * setting's filter condition fields. The public execute compares the setting's data source alias
 * with the thread's current one and sends the call down one of two private paths. Both paths
 * collect form data, process variables and script parameters through the base class. They then
 * have createWhereSql turn the filter fields into condition text plus an ordered value list,
 * appended after "delete from <table> where". One path runs the statement through the MyBatis
 * provider on the current data source, the other through a JdbcTemplate for the configured alias.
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

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 *
 * <pre>
 * 描述：流程节点动作数据定义，策略实现-删除
 * </pre>
 */
@Service
public class DeleteBpmActionSettingStrategy extends AbsBpmActionSettingStrategy{
	private static Logger logger=LoggerFactory.getLogger(DeleteBpmActionSettingStrategy.class);
	/**
	 * Runs the statement on the current data source when no other alias is configured; Spring sets
	 * it through the setter below.
	 */
	private MybatisTemplateProvider mybatisTemplateProvider;
	/**
	 * Supplies a JdbcTemplate per data source alias, used only when the configured alias differs
	 * from the current one.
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
	 * The current alias comes from DbContextHolder and falls back to the default alias when blank,
	 * so a thread with no explicit data source still matches a setting that names the default. For
	 * example, an empty context with dsAlias equal to the default alias takes the normal path,
	 * while dsAlias "ds2" against current "ds1" takes the external path.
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
	
	private void external(String dsAlias, ActionCmd cmd, Map<String, Object> targetMap, IBpmNodeDefine nodeDef, BpmVariable delegateTask) {
		JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getJdbcTemplate(dsAlias);
		// 删除SQL
		StringBuilder sqlBuilder = new StringBuilder();
		String targetTableName = MapUtil.getString(targetMap, KEY_TARGET);
		sqlBuilder.append("delete from ").append(targetTableName);

		// 控件型数据
		Map<String, DataObjectModel> boInstDataMap = this.getBoInstDataMap(cmd);
		// 流程变量数据
		Map<String, Object> bpmVariables = this.getAllVariables(cmd, delegateTask);
		// 脚本执行参数
		Map<String, Object> variables = this.getVariables(cmd, nodeDef, delegateTask);
		// 筛选条件字段定义
		@SuppressWarnings("unchecked")
		Map<String, Object> filterConditionFields = (Map<String, Object>) MapUtil.get(targetMap, KEY_FILTER_CONDITION_FIELDS);

		// This JdbcTemplate path passes POSITIONAL as the last argument, where the MyBatis path
		// passes 0; the second element of the returned pair is bound in the order given.
		Pair<String, List<Object>> pair = createWhereSql(boInstDataMap, bpmVariables, variables, delegateTask, filterConditionFields, POSITIONAL);
		sqlBuilder.append(" where ").append(pair.getFirst());
		// execute SQL
		jdbcTemplate.update(sqlBuilder.toString(), pair.getSecond().toArray());
	}

	/**
	 * Builds the same delete statement as the external path but runs it on the thread's current
	 * data source through the MyBatis provider.
	 */
	private void normal(ActionCmd cmd, Map<String, Object> targetMap, IBpmNodeDefine nodeDef, BpmVariable delegateTask) {
		// 删除SQL
		StringBuilder sqlBuilder = new StringBuilder();
		String targetTableName = MapUtil.getString(targetMap, KEY_TARGET);
		sqlBuilder.append("delete from ").append(targetTableName);

		// 控件型数据
		Map<String, DataObjectModel> boInstDataMap = this.getBoInstDataMap(cmd);
		// 流程变量数据
		Map<String, Object> bpmVariables = this.getAllVariables(cmd, delegateTask);
		// 脚本执行参数
		Map<String, Object> variables = this.getVariables(cmd, nodeDef, delegateTask);
		// 筛选条件字段定义
		@SuppressWarnings("unchecked")
		Map<String, Object> filterConditionFields = (Map<String, Object>) MapUtil.get(targetMap, KEY_FILTER_CONDITION_FIELDS);

		// Start index 0 here, unlike POSITIONAL in the external path, because these values go to
		// the MyBatis provider rather than a JdbcTemplate.
		Pair<String, List<Object>> pair = createWhereSql(boInstDataMap, bpmVariables, variables, delegateTask, filterConditionFields, 0);
		sqlBuilder.append(" where ").append(pair.getFirst());
		// execute SQL
		this.mybatisTemplateProvider.execute(sqlBuilder.toString(), pair.getSecond().toArray());
	}
}

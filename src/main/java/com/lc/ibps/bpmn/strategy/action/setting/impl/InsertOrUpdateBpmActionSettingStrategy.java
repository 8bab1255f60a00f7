package com.lc.ibps.bpmn.strategy.action.setting.impl;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.util.BeanUtils;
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
import com.lc.ibps.bpmn.strategy.action.setting.BpmActionSettingStrategy;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 *
 * <pre>
 * 描述：流程节点动作数据定义，策略实现-插入数据或修改数据（如果不存在的话先执行插入，否则执行修改）。
 * </pre>
 */
@Service
public class InsertOrUpdateBpmActionSettingStrategy extends AbsBpmActionSettingStrategy{
	private BpmActionSettingStrategy insertBpmActionSettingStrategy;
	private BpmActionSettingStrategy updateBpmActionSettingStrategy;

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
	 * Several beans implement BpmActionSettingStrategy, so these two are matched by parameter
	 * name. The names must stay insertBpmActionSettingStrategy and updateBpmActionSettingStrategy.
	 */
	@Autowired
	public void setInsertBpmActionSettingStrategy(BpmActionSettingStrategy insertBpmActionSettingStrategy) {
		this.insertBpmActionSettingStrategy = insertBpmActionSettingStrategy;
	}

	@Autowired
	public void setUpdateBpmActionSettingStrategy(BpmActionSettingStrategy updateBpmActionSettingStrategy) {
		this.updateBpmActionSettingStrategy = updateBpmActionSettingStrategy;
	}

	/**
	 * Looks up matching rows with "select 1" over the filter conditions, on the data source that
	 * the insert or update will write to. It then hands the whole unchanged targetMap to the
	 * insert or update strategy, which builds its own statement.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void execute(ActionCmd cmd, Map<String, Object> targetMap, IBpmNodeDefine nodeDef, BpmVariable delegateTask) {

		//先执行select
		StringBuilder selectSqlBuilder = new StringBuilder();
		String targetTableName = MapUtil.getString(targetMap, KEY_TARGET);

		// 控件型数据
		Map<String, DataObjectModel> boInstDataMap = this.getBoInstDataMap(cmd);
		// 流程变量数据
		Map<String, Object> bpmVariables = this.getAllVariables(cmd, delegateTask);
		// 筛选条件字段定义
		Map<String, Object> filterConditionFields = (Map<String, Object>) MapUtil.get(targetMap, KEY_FILTER_CONDITION_FIELDS);
		// 脚本执行参数
		Map<String, Object> variables = this.getVariables(cmd, nodeDef, delegateTask);

		// The same choice of data source as the other strategies: an alias other than the current
		// one is queried through its JdbcTemplate with positional placeholders.
		String dsAlias = MapUtil.getString(targetMap, KEY_DS_ALIAS);
		String curDs = StringUtil.isBlank(DbContextHolder.getDataSource()) ? DataSourceUtil.getDefaultDsAlias() : DbContextHolder.getDataSource();
		boolean external = StringUtil.isNotBlank(dsAlias) && !dsAlias.equals(curDs);
		// Same condition builder and start index as the delete strategy. The values are bound
		// here only for the existence check.
		Pair<String, List<Object>> wherePair = createWhereSql(boInstDataMap, bpmVariables, variables, delegateTask, filterConditionFields, external ? POSITIONAL : 0);

		// 每条匹配记录返回一行，无匹配时结果为空
		selectSqlBuilder.append("select 1 from ").append(targetTableName);
		selectSqlBuilder.append(" where ").append(wherePair.getFirst());
		List<?> beforeDatas = external ? jdbcTemplateProvider.getJdbcTemplate(dsAlias).queryForList(selectSqlBuilder.toString(), wherePair.getSecond().toArray())
				: mybatisTemplateProvider.query(selectSqlBuilder.toString(), wherePair.getSecond().toArray());

		// No matching row leads to insert; one or more matches lead to update. The check and the
		// write are separate statements, so a row added between them is not seen.
		if(BeanUtils.isEmpty(beforeDatas)){
			insertBpmActionSettingStrategy.execute(cmd, targetMap, nodeDef, delegateTask);
		} else {
			updateBpmActionSettingStrategy.execute(cmd, targetMap, nodeDef, delegateTask);
		}
	}
}

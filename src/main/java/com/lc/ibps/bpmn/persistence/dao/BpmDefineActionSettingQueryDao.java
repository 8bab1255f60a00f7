/*
 * Reads the action data settings of process definitions, either one by id or those that apply when
 * a given action runs at a node. In findByExecute the null-safe <=> comparison lets a null nodeId
 * match rows whose node_id is null, which plain = would never match.
 */
package com.lc.ibps.bpmn.persistence.dao;

import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineActionSettingPo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

/**
 * <pre>
 * 描述：流程节点动作数据定义 查询DAO
 * </pre>
 */
@Mapper
public interface BpmDefineActionSettingQueryDao extends IQueryDao<String, BpmDefineActionSettingPo> {

	/**
	 * Explicit statement for the inherited single-row lookup by id.
	 */
	@Override
	@Select("select * from bpm_define_action_setting where id = #{id}")
	BpmDefineActionSettingPo get(String id);

	/**
	 * 某定义、某节点、某类型的动作数据定义，按 sn 排序；没有动作名的定义对所有动作生效。
	 */
	@Select("select * from bpm_define_action_setting where setting_type = #{settingType} and proc_def_id = #{procDefId}"
			+ " and node_id <=> #{nodeId} and (action_name is null or action_name = '' or action_name = #{actionName}) order by sn, id")
	List<BpmDefineActionSettingPo> findByExecute(String settingType, String procDefId, String nodeId, String actionName);
}

/*
 * Reads circulation records through MyBatis annotations: one record by id, or the receiver rows of
 * one circulation for one receiver, ordered by id.
 */
package com.lc.ibps.bpmn.persistence.dao;

import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.bpmn.persistence.entity.BpmCirculatePo;
import com.lc.ibps.bpmn.persistence.entity.BpmCirculateRecerPo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

/**
 * <pre>
 * 描述：流程抄送 查询DAO
 * </pre>
 */
@Mapper
public interface BpmCirculateQueryDao extends IQueryDao<String, BpmCirculatePo> {

	/**
	 * Overrides the inherited lookup with an explicit statement and returns null when no row has
	 * the id.
	 */
	@Override
	@Select("select * from bpm_circulate where id = #{id}")
	BpmCirculatePo get(String id);

	/**
	 * 某条抄送中某接收人的记录
	 */
	@Select("select * from bpm_circulate_recer where circulate_id = #{circulateId} and receiver_id = #{receiverId} order by id")
	List<BpmCirculateRecerPo> findRecerByMainIdRecId(String circulateId, String receiverId);
}

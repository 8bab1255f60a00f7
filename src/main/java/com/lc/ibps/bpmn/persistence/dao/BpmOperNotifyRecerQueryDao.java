/*
 * Reads the receiver rows of process messages: one by id, all receivers of a message, or one
 * receiver's rows within a message. The list results are ordered by id, so repeated reads return
 * the same order.
 */
package com.lc.ibps.bpmn.persistence.dao;

import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.bpmn.persistence.entity.BpmOperNotifyRecerPo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

/**
 * <pre>
 * 描述：流程消息接收人 查询DAO
 * </pre>
 */
@Mapper
public interface BpmOperNotifyRecerQueryDao extends IQueryDao<String, BpmOperNotifyRecerPo> {

	/**
	 * Unlike the list queries, this returns at most one row, or null when absent.
	 */
	@Override
	@Select("select * from bpm_oper_notify_recer where id = #{id}")
	BpmOperNotifyRecerPo get(String id);

	/**
	 * 某条流程消息的接收人
	 */
	@Select("select * from bpm_oper_notify_recer where notify_id = #{mainId} order by id")
	List<BpmOperNotifyRecerPo> findByMainId(String mainId);

	/**
	 * 某条流程消息中某接收人的记录
	 */
	@Select("select * from bpm_oper_notify_recer where notify_id = #{notifyId} and receiver_id = #{receiverId} order by id")
	List<BpmOperNotifyRecerPo> findByMainIdRecId(String notifyId, String receiverId);
}

package com.lc.ibps.bpmn.repository;

import com.lc.ibps.bpmn.persistence.entity.BpmOperNotifyPo;

/**
 * <pre>
 * 描述：流程消息 仓库接口
 * </pre>
 */
public interface BpmOperNotifyRepository {

	/**
	 * 加载流程消息及其接收人列表
	 */
	BpmOperNotifyPo loadCascade(String id);

	/**
	 * 接收人是否已读该消息（Y/N）
	 */
	String isRead(String notifyId, String receiverId);
}

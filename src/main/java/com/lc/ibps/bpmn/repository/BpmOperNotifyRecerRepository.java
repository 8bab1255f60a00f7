package com.lc.ibps.bpmn.repository;

import com.lc.ibps.bpmn.persistence.entity.BpmOperNotifyRecerPo;

import java.util.List;

/**
 * <pre>
 * 描述：流程消息接收人 仓库接口
 * </pre>
 */
public interface BpmOperNotifyRecerRepository {

	/**
	 * 某条流程消息的接收人
	 */
	List<BpmOperNotifyRecerPo> findByMainId(String mainId);
}

package com.lc.ibps.bpmn.repository;

/**
 * <pre>
 * 描述：流程抄送 仓库接口
 * </pre>
 */
public interface BpmCirculateRepository {

	/**
	 * 接收人是否已读该抄送：没有接收人记录时为 "Y"，否则为该记录的标记
	 */
	String isRead(String circulateId, String uid);
}

package com.lc.ibps.bpmn.repository;

import com.lc.ibps.bpmn.persistence.entity.BpmSignaturePo;

import java.util.List;
import java.util.Map;

/**
 * <pre>
 * 描述：会签设置 仓库接口
 * </pre>
 */
public interface BpmSignatureRepository {

	/**
	 * 流程定义的会签设置
	 */
	List<BpmSignaturePo> findByDefId(String defId);

	/**
	 * 流程定义某节点的会签设置
	 */
	List<BpmSignaturePo> findByDefIdNodeId(String defId, String nodeId);

	/**
	 * 节点的签名信息：signature，有设置时还有 signatureType
	 */
	Map<String, Object> approveMessage(String defId, String nodeId);
}

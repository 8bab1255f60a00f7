package com.lc.ibps.bpmn.api.define;

import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;

/**
 * 流程定义读取器。
 */
public interface IBpmDefineReader {

	/**
	 * The node of the definition, or null when the definition or the node does not exist.
	 */
	IBpmNodeDefine getNode(String procDefId, String nodeId);

	/**
	 * The definition with its extended settings, or null when it does not exist.
	 */
	IBpmProcDefine<IBpmProcExtendDefine> getBpmProcDefine(String defId);
}

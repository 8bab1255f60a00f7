package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.api.model.define.IBpmDefine;

/**
 * 流程定义服务。
 */
public interface BpmDefineService {

	/**
	 * The definition, or null when it does not exist.
	 */
	IBpmDefine getBpmDefinitionByDefId(String defId);
}

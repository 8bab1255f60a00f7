/*
 * Node view giving its id, name and configured buttons.
 */
package com.lc.ibps.bpmn.api.model.node;

import java.util.List;

/**
 * 流程节点定义。
 */
public interface IBpmNodeDefine {

	String getNodeId();

	String getName();

	List<Button> getButtonList();
}

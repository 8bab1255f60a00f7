/*
 * Exposes only the definition's name.
 */
package com.lc.ibps.bpmn.api.model.define;

/**
 * 流程定义的基本信息。
 */
public interface IBpmDefine {

	String getName();
}

/*
 * T is the type of the extended settings object it returns.
 */
package com.lc.ibps.bpmn.api.model.define;

/**
 * 流程定义，带扩展设置。
 */
public interface IBpmProcDefine<T> {

	T getBpmProcExtendDefine();
}

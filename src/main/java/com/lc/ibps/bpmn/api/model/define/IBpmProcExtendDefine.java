package com.lc.ibps.bpmn.api.model.define;

/**
 * 流程定义的扩展设置（业务对象、全局表单等）。
 */
public interface IBpmProcExtendDefine {
}

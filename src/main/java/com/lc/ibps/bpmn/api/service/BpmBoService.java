package com.lc.ibps.bpmn.api.service;

/**
 * 流程业务对象服务。
 */
public interface BpmBoService {
}

package com.lc.ibps.bpmn.domain;

/**
 * <pre>
 * 描述：流程消息接收人 领域对象（仓库的领域类型参数；本项目只读取该表）
 * </pre>
 */
public class BpmOperNotifyRecer {

}

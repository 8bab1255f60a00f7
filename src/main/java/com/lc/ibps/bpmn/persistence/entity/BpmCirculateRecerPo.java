package com.lc.ibps.bpmn.persistence.entity;

/**
 * <pre>
 * 描述：流程抄送接收人 实体对象
 * </pre>
 */
public class BpmCirculateRecerPo extends BpmCirculateRecerTbl {

	private static final long serialVersionUID = 1L;

}

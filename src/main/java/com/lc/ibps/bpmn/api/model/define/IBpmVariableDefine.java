package com.lc.ibps.bpmn.api.model.define;

/**
 * <pre>
 * 描述：流程变量定义
 * </pre>
 */
public interface IBpmVariableDefine {

	/**
	 * 变量键
	 */
	String getKey();

	/**
	 * 默认值
	 */
	Object getDefaultVal();

	/**
	 * 数据类型（string、number、double、date、boolean）
	 */
	String getDataType();
}

/*
 * Three form kinds, told apart only by constant name; no fields.
 */
package com.lc.ibps.bpmn.api.model.form;

/**
 * 表单类别：内置表单、URL加载表单、框架页表单。
 */
public enum FormCategory {
	INNER,
	URL_LOAD,
	FRAME
}

/*
 * Form setting that exposes only which FormCategory the form belongs to.
 */
package com.lc.ibps.bpmn.api.model.node;

import com.lc.ibps.bpmn.api.model.form.FormCategory;

/**
 * 流程表单设置。
 */
public interface IExtForm {

	FormCategory getType();
}

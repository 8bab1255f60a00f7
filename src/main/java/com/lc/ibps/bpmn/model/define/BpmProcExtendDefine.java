/*
 * Holds the extension settings of a process definition, namely the bound business object
 * definition and the global form, as plain properties with no checks, and is serializable together
 * with the definition that carries it.
 */
package com.lc.ibps.bpmn.model.define;

import java.io.Serializable;

import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;

/**
 * 流程定义的扩展设置：绑定的业务对象与全局表单，均可为空。
 */
public class BpmProcExtendDefine implements IBpmProcExtendDefine, Serializable {
	private static final long serialVersionUID = 1L;
	private ProcBoDefine boDefine;
	private IExtForm globalForm;

	public ProcBoDefine getBoDefine() {
		return boDefine;
	}

	public void setBoDefine(ProcBoDefine boDefine) {
		this.boDefine = boDefine;
	}

	public IExtForm getGlobalForm() {
		return globalForm;
	}

	public void setGlobalForm(IExtForm globalForm) {
		this.globalForm = globalForm;
	}
}

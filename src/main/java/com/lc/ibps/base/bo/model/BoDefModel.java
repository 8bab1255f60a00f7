/*
 * Serializable business-object definition that carries only its code, which DataObjectModel
 * references.
 */
package com.lc.ibps.base.bo.model;

import java.io.Serializable;

/**
 * 业务对象定义。
 */
public class BoDefModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}

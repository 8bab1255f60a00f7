/*
 * Serializable bean naming the business object by key and version, plus how its data is saved.
 */
package com.lc.ibps.bpmn.api.model.node;

import java.io.Serializable;

/**
 * 流程绑定的业务对象：编码、版本与数据保存方式。
 */
public class ProcBoDefine implements Serializable {
	private static final long serialVersionUID = 1L;
	private String key;
	/**
	 * Boxed, so an unset version stays null rather than 0.
	 */
	private Integer version;
	private String saveType;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getSaveType() {
		return saveType;
	}

	public void setSaveType(String saveType) {
		this.saveType = saveType;
	}
}

/*
 * Immutable request that carries a business object's key, its version and its data as JSON text,
 * all set once by the constructor.
 */
package com.lc.ibps.base.bo.persistence.vo;

import java.io.Serializable;

/**
 * 业务对象实例请求：业务对象编码、版本与JSON数据。
 */
public class DataObjectVo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String key;
	/**
	 * Declared as Integer, so it may be null.
	 */
	private Integer version;
	private String busData;

	public DataObjectVo(String key, Integer version, String busData) {
		this.key = key;
		this.version = version;
		this.busData = busData;
	}

	public String getKey() {
		return key;
	}

	public Integer getVersion() {
		return version;
	}

	public String getBusData() {
		return busData;
	}
}

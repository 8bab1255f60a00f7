/*
 * Pairs a business-object definition with its field values, held in a mutable map.
 */
package com.lc.ibps.base.bo.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 业务对象实例：定义与字段数据。
 */
public class DataObjectModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private BoDefModel boDef;
	/**
	 * get reads this map directly, so a field that is absent gives null.
	 */
	private Map<String, Object> data = new HashMap<>();

	public BoDefModel getBoDef() {
		return boDef;
	}

	public void setBoDef(BoDefModel boDef) {
		this.boDef = boDef;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	public Object get(String field) {
		return data.get(field);
	}
}

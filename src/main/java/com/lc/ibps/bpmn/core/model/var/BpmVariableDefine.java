package com.lc.ibps.bpmn.core.model.var;

import cn.hutool.core.date.DateUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;

/**
 * <pre>
 * 描述：流程变量定义，按数据类型转换变量值
 * </pre>
 */
public class BpmVariableDefine implements IBpmVariableDefine {

	public static final String VAR_TYPE_STRING = "string";
	public static final String VAR_TYPE_NUMBER = "number";
	public static final String VAR_TYPE_DOUBLE = "double";
	public static final String VAR_TYPE_DATE = "date";
	public static final String VAR_TYPE_BOOLEAN = "boolean";

	private String key;
	private Object defaultVal;
	private String dataType = VAR_TYPE_STRING;

	public BpmVariableDefine() {
	}

	public BpmVariableDefine(String key, String dataType, Object defaultVal) {
		this.key = key;
		this.dataType = dataType;
		this.defaultVal = defaultVal;
	}

	/**
	 * Converts the text by the data type: number to Long, double to Double, date to Date
	 * (common date formats), boolean to Boolean, any other type stays the text. For the
	 * non-string types a blank text gives null; text that does not fit the type throws.
	 */
	public static Object getValue(String dataType, String text) {
		if (VAR_TYPE_STRING.equalsIgnoreCase(dataType) || StringUtil.isBlank(dataType)) {
			return text;
		}
		if (StringUtil.isBlank(text)) {
			return null;
		}
		String value = text.trim();
		switch (dataType.toLowerCase()) {
		case VAR_TYPE_NUMBER:
			return Long.valueOf(value);
		case VAR_TYPE_DOUBLE:
			return Double.valueOf(value);
		case VAR_TYPE_DATE:
			return DateUtil.parse(value).toJdkDate();
		case VAR_TYPE_BOOLEAN:
			return Boolean.valueOf(value);
		default:
			return text;
		}
	}

	@Override
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public Object getDefaultVal() {
		return defaultVal;
	}

	public void setDefaultVal(Object defaultVal) {
		this.defaultVal = defaultVal;
	}

	@Override
	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
}

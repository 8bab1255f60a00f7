/*
 * Supplies the alias under which the default data source is registered.
 */
package com.lc.ibps.base.datasource.dynamic;

/**
 * 数据源别名工具类。
 */
public class DataSourceUtil {
	public static final String DEFAULT_DS_ALIAS = "dataSourceDefault";

	public static String getDefaultDsAlias() {
		return DEFAULT_DS_ALIAS;
	}
}

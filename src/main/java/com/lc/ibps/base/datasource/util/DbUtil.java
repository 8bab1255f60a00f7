package com.lc.ibps.base.datasource.util;

/**
 * 数据库类型工具类。
 */
public class DbUtil {

	/**
	 * The databases of this library are of the MySQL family.
	 */
	public static String getCurDBtype() {
		return "mysql";
	}
}

package com.lc.ibps.base.db.tenant.utils;

/**
 * 租户查询工具类。
 */
public class TenantQueryUtil {

	/**
	 * The tenant object forced into the context: here the tenant is known by its id alone.
	 */
	public static String get(String tenantId) {
		return tenantId;
	}
}

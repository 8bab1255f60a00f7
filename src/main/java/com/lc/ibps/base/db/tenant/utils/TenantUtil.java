package com.lc.ibps.base.db.tenant.utils;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * 租户工具类。租户模式由配置 tenant.enabled 开启，默认关闭。
 */
public class TenantUtil {

	public static boolean isTenantEnabled() {
		return Boolean.parseBoolean(AppUtil.getProperty("tenant.enabled", "false"));
	}

	public static String getProviderId() {
		return AppUtil.getProperty("tenant.provider-id");
	}

	/**
	 * 租户数据源别名。
	 */
	public static class TenantSchemaUtil {

		/**
		 * The data-source alias of a tenant: the setting tenant.ds-alias.&lt;tenantId&gt;, or null.
		 */
		public static String getRealDsAlias(String tenantId, String providerId) {
			return StringUtil.isBlank(tenantId) ? null : AppUtil.getProperty("tenant.ds-alias." + tenantId);
		}
	}
}

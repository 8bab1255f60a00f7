/*
 * Keeps a forced tenant id and a tenant data-source alias for each thread. getCurrentTenantId
 * prefers the forced id and otherwise reads the tenant from ContextUtil's context. The two are
 * cleared separately: clear drops only the alias, and clearForceTenantObject drops the forced id.
 */
package com.lc.ibps.base.saas.context;

import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.web.context.ContextUtil;

/**
 * 当前线程的租户上下文。强制指定的租户优先于用户上下文中的租户。
 */
public class TenantContext {
	private static final ThreadLocal<String> DS_ALIAS = new ThreadLocal<>();
	private static final ThreadLocal<String> FORCE_TENANT = new ThreadLocal<>();

	public static String getCurrentTenantId() {
		if (FORCE_TENANT.get() != null) {
			return FORCE_TENANT.get();
		}
		ContextBaseModelVo vo = ContextUtil.getContextVo();
		// Gives null when this thread has no context set.
		return vo == null ? null : vo.getTenantId();
	}

	public static void setTenantDsAlias(String dsAlias) {
		DS_ALIAS.set(dsAlias);
	}

	public static String getTenantDsAlias() {
		return DS_ALIAS.get();
	}

	public static void forceTenantObject(String tenantId) {
		FORCE_TENANT.set(tenantId);
	}

	public static void clearForceTenantObject() {
		FORCE_TENANT.remove();
	}

	public static void clear() {
		DS_ALIAS.remove();
	}
}

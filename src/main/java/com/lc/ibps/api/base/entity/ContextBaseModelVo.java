/*
 * Holds one user's request context (user, IP, access token, system and tenant) as a plain
 * serializable bean whose fields all start null. TenantContext reads the tenant id from the
 * instance that ContextUtil holds whenever no tenant is forced. The example stores an instance
 * that carries only the current user.
 */
package com.lc.ibps.api.base.entity;

import java.io.Serializable;

import com.lc.ibps.api.base.model.User;

/**
 * 用户上下文：当前用户、IP、令牌、系统与租户。
 */
public class ContextBaseModelVo implements Serializable {
	private static final long serialVersionUID = 1L;
	private User currentUser;
	private String currentUserIp;
	private String accessToken;
	private String systemId;
	private String tenantId;

	public User getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}

	public String getCurrentUserIp() {
		return currentUserIp;
	}

	public void setCurrentUserIp(String currentUserIp) {
		this.currentUserIp = currentUserIp;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
}

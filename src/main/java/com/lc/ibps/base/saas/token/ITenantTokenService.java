package com.lc.ibps.base.saas.token;

import com.lc.ibps.api.base.entity.ContextBaseModelVo;

/**
 * 登录令牌服务。
 */
public interface ITenantTokenService {

	/**
	 * A new access token.
	 */
	String getAccessToken();

	/**
	 * The context of the user with the account in the tenant; fails when there is no such user.
	 */
	ContextBaseModelVo getContext(String account, String tenantId);
}

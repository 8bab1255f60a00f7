/**
 * Stand-in for the sign-in (token) service: issues random tokens and builds a user's context from
 * the user table (party_user), instead of signing the user in at the authorization server.
 */
package com.lc.ibps.base.saas.token;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.org.party.persistence.dao.PartyQueryDao;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * 登录令牌服务：按账号从用户表构建上下文。
 */
@Service
public class TenantTokenServiceImpl implements ITenantTokenService {

	private PartyQueryDao partyQueryDao;

	@Autowired
	public void setPartyQueryDao(PartyQueryDao partyQueryDao) {
		this.partyQueryDao = partyQueryDao;
	}

	@Override
	public String getAccessToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	@Override
	public ContextBaseModelVo getContext(String account, String tenantId) {
		PartyUserPo user = account == null ? null : partyQueryDao.getUserByAccount(account);
		if (user == null) {
			throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getCode(), StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getText());
		}
		ContextBaseModelVo contextVo = new ContextBaseModelVo();
		contextVo.setCurrentUser(user);
		contextVo.setAccessToken(getAccessToken());
		contextVo.setTenantId(tenantId);
		return contextVo;
	}
}

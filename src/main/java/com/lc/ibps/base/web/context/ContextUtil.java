/*
 * Keeps one ContextBaseModelVo per thread; the getters read the current user, user id, access
 * token and system id from it and give null when no context is set. A ThreadLocal value stays with
 * its thread until cleanAll removes it, so a pooled thread carries it into its next task unless it
 * is cleared.
 */
package com.lc.ibps.base.web.context;

import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.api.base.model.User;

/**
 * 当前线程的用户上下文。
 */
public class ContextUtil {
	private static final ThreadLocal<ContextBaseModelVo> CONTEXT = new ThreadLocal<>();

	public static void setContextVo(ContextBaseModelVo contextVo) {
		CONTEXT.set(contextVo);
	}

	public static ContextBaseModelVo getContextVo() {
		return CONTEXT.get();
	}

	public static void cleanAll() {
		CONTEXT.remove();
	}

	public static User getCurrentUser() {
		ContextBaseModelVo vo = CONTEXT.get();
		return vo == null ? null : vo.getCurrentUser();
	}

	public static String getCurrentUserId() {
		User user = getCurrentUser();
		// Null when there is no context, or when the context holds no user.
		return user == null ? null : user.getUserId();
	}

	/**
	 * Sets the token on the current context, creating an empty context when there is none.
	 */
	public static void setCurrentAccessToken(String accessToken) {
		if (CONTEXT.get() == null) {
			CONTEXT.set(new ContextBaseModelVo());
		}
		CONTEXT.get().setAccessToken(accessToken);
	}

	public static String getCurrentAccessToken() {
		ContextBaseModelVo vo = CONTEXT.get();
		return vo == null ? null : vo.getAccessToken();
	}

	public static String getCurrentSystemId() {
		ContextBaseModelVo vo = CONTEXT.get();
		return vo == null ? null : vo.getSystemId();
	}
}

package com.lc.ibps.base.framework.validation.handler;

/**
 * 办理前校验器：校验时取得对象的办理权，办理结束后释放。
 *
 * @param <T> the validator's own type
 */
public interface IHandlerValidator<T> {

	/**
	 * Checks that the object with the key may be handled now and holds it until
	 * processAfterInvoke; throws when it may not.
	 */
	void validate(String key);

	/**
	 * Releases everything that validate holds.
	 */
	void processAfterInvoke();
}

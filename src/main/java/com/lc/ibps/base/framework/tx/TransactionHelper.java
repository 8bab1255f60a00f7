package com.lc.ibps.base.framework.tx;

import java.util.function.Consumer;

import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 事务回调工具类。
 */
public class TransactionHelper {

	/**
	 * Runs the callback just before the current transaction commits, with its read-only flag.
	 * Without an active transaction it runs at once.
	 */
	public static void doBeforeCommit(Consumer<Boolean> callback) {
		if (!TransactionSynchronizationManager.isSynchronizationActive()) {
			callback.accept(false);
			return;
		}
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
			@Override
			public void beforeCommit(boolean readOnly) {
				callback.accept(readOnly);
			}
		});
	}
}

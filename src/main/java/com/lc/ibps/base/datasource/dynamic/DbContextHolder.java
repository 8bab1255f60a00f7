/*
 * Routing data source that picks its target by an alias kept per thread. On pooled threads,
 * clearDataSource is needed after use so the next task does not inherit the alias.
 */
package com.lc.ibps.base.datasource.dynamic;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 当前线程的数据源别名；路由数据源按它选择目标数据源，为空时使用默认数据源。
 */
public class DbContextHolder extends AbstractRoutingDataSource {
	private static final ThreadLocal<String> DATA_SOURCE = new ThreadLocal<>();

	/**
	 * dbType is ignored; only the alias is stored.
	 */
	public static void setDataSource(String dsAlias, String dbType) {
		DATA_SOURCE.set(dsAlias);
	}

	public static String getDataSource() {
		return DATA_SOURCE.get();
	}

	public static void clearDataSource() {
		DATA_SOURCE.remove();
	}

	@Override
	protected Object determineCurrentLookupKey() {
		return getDataSource();
	}
}

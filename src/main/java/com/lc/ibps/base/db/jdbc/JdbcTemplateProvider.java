/*
 * Hands out one JdbcTemplate per data-source alias. Each template is built over the target that
 * the routing data source has resolved for that alias, and is cached in a static map.
 */
package com.lc.ibps.base.db.jdbc;

import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import com.google.common.collect.Maps;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;

/**
 * 按数据源别名提供JdbcTemplate。
 */
@Component
public class JdbcTemplateProvider {
	private static final Map<String, JdbcTemplate> TEMPLATES = Maps.newConcurrentMap();

	private DbContextHolder dataSource;

	@Autowired
	public void setDataSource(DbContextHolder dataSource) {
		this.dataSource = dataSource;
	}

	public JdbcTemplate getJdbcTemplate(String dsAlias) {
		// Looks only at the resolved targets, so the routing data source must already be
		// initialized. The thread's current alias plays no part here.
		DataSource dataSource = this.dataSource.getResolvedDataSources().get(dsAlias);
		if (dataSource == null) {
			throw new IllegalArgumentException("Unknown data source alias: " + dsAlias);
		}
		// computeIfAbsent keeps one template per alias even under concurrent calls. The cache is
		// static, so every provider instance shares it.
		return TEMPLATES.computeIfAbsent(dsAlias, alias -> new JdbcTemplate(dataSource));
	}
}

/*
 * Wires the library's infrastructure from Environment settings, with Spring working out the order
 * from method parameters. The DbContextHolder routing source backs the schema initializer, the
 * transaction manager and its template, and the MyBatis session factory and template. The Redisson
 * client backs AsyncRedissonManager, while AsyncConfig, the Disruptor engine and the Groovy engine
 * stand alone. getRequiredProperty stops startup when a key is missing; getProperty falls back to
 * the given default.
 */
package com.lc.ibps.bpmn.config;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.type.JdbcType;
import org.mariadb.jdbc.MariaDbPoolDataSource;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.annotation.MapperScan;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.transaction.support.TransactionTemplate;

import com.lc.ibps.base.core.engine.script.GroovyScriptEngine;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.disruptor.engine.DisruptorEngine;
import com.lc.ibps.bpmn.async.AsyncConfig;
import com.lc.ibps.bpmn.async.AsyncRedissonManager;

/**
 * The library's Spring configuration: scans com.lc.ibps, reads application.properties (each
 * setting may be overridden by a system property of the same name), creates the data sources,
 * MyBatis, Redis and the async beans, and creates the tables of schema.sql on start.
 */
@Configuration
@ComponentScan("com.lc.ibps")
@PropertySource("classpath:application.properties")
@MapperScan(basePackages = "com.lc.ibps", annotationClass = Mapper.class)
public class BpmnAsyncConfiguration {

	/**
	 * One data source per alias of "datasource.aliases"; the thread's DbContextHolder alias picks
	 * the target, the default alias serves when none is set.
	 */
	@Bean
	public DbContextHolder dataSource(Environment env) throws Exception {
		// Keyed by trimmed alias, so "main, log" gives targets main and log.
		Map<Object, Object> targets = new HashMap<>();
		for (String alias : env.getRequiredProperty("datasource.aliases").split(",")) {
			// For alias main this reads datasource.main.url, datasource.main.username and, if
			// present, datasource.main.password; a missing url or username stops startup with
			// IllegalStateException.
			String prefix = "datasource." + alias.trim() + ".";
			MariaDbPoolDataSource target = new MariaDbPoolDataSource(env.getRequiredProperty(prefix + "url"));
			target.setUser(env.getRequiredProperty(prefix + "username"));
			target.setPassword(env.getProperty(prefix + "password", ""));
			// A repeated alias replaces the earlier entry in the map.
			targets.put(alias.trim(), target);
		}
		DbContextHolder dataSource = new DbContextHolder();
		dataSource.setTargetDataSources(targets);
		// When the default alias is not in datasource.aliases, targets.get gives null, and that
		// null becomes the default target.
		dataSource.setDefaultTargetDataSource(targets.get(DataSourceUtil.getDefaultDsAlias()));
		return dataSource;
	}

	@Bean
	public DataSourceInitializer dataSourceInitializer(DataSource dataSource) {
		DataSourceInitializer initializer = new DataSourceInitializer();
		initializer.setDataSource(dataSource);
		// Runs on every start and, by the populator's defaults, stops startup at the first failing
		// statement, so schema.sql has to tolerate tables that already exist.
		initializer.setDatabasePopulator(new ResourceDatabasePopulator(new ClassPathResource("schema.sql")));
		return initializer;
	}

	@Bean
	public DataSourceTransactionManager transactionManager(DataSource dataSource) {
		// Built on the same DataSource bean as the MyBatis session factory, so mapper calls join
		// transactions opened through transactionTemplate.
		return new DataSourceTransactionManager(dataSource);
	}

	@Bean
	public TransactionTemplate transactionTemplate(DataSourceTransactionManager transactionManager) {
		return new TransactionTemplate(transactionManager);
	}

	@Bean
	public SqlSessionFactoryBean sqlSessionFactory(DataSource dataSource) {
		org.apache.ibatis.session.Configuration configuration = new org.apache.ibatis.session.Configuration();
		// Lets a column such as inst_status fill a property named instStatus.
		configuration.setMapUnderscoreToCamelCase(true);
		// Binds null parameters as JDBC NULL instead of MyBatis's default OTHER, which some
		// drivers reject.
		configuration.setJdbcTypeForNull(JdbcType.NULL);
		SqlSessionFactoryBean factory = new SqlSessionFactoryBean();
		factory.setDataSource(dataSource);
		factory.setConfiguration(configuration);
		return factory;
	}

	@Bean
	public SqlSessionTemplate sqlSessionTemplate(org.apache.ibatis.session.SqlSessionFactory sqlSessionFactory) {
		return new SqlSessionTemplate(sqlSessionFactory);
	}

	/**
	 * Spring calls shutdown when the context closes, which stops the client's connections and
	 * threads.
	 */
	@Bean(destroyMethod = "shutdown")
	public RedissonClient redissonClient(Environment env) {
		Config config = new Config();
		// Single-server mode: redis.address is required and names the one server used.
		config.useSingleServer().setAddress(env.getRequiredProperty("redis.address"));
		return Redisson.create(config);
	}

	@Bean
	public AsyncRedissonManager asyncRedissonManager(RedissonClient redissonClient) {
		return new AsyncRedissonManager(redissonClient);
	}

	@Bean
	public AsyncConfig asyncConfig(Environment env) {
		AsyncConfig asyncConfig = new AsyncConfig();
		// Without the properties, queue is false and concurrentSize is 100; setting
		// auto.async.task.exec.concurrent-size=20 gives 20.
		asyncConfig.setQueue(env.getProperty("auto.async.task.exec.queue", Boolean.class, false));
		asyncConfig.setConcurrentSize(env.getProperty("auto.async.task.exec.concurrent-size", Integer.class, 100));
		return asyncConfig;
	}

	/**
	 * Spring calls start after building the engine and stop when the context closes; the buffer
	 * size defaults to 1024.
	 */
	@Bean(initMethod = "start", destroyMethod = "stop")
	public DisruptorEngine disruptorEngine(Environment env) {
		return new DisruptorEngine(env.getProperty("disruptor.buffer-size", Integer.class, 1024));
	}

	@Bean
	public GroovyScriptEngine groovyScriptEngine() {
		return new GroovyScriptEngine();
	}
}

/*
 * Runs ad-hoc SQL through MyBatis. Each distinct SQL text is registered as a mapped statement on
 * first use and reused after that. Parameters are positional: array element i is bound under the
 * name p plus i, so #{p0} reads the first element. Query rows come back as HashMaps keyed by
 * column.
 */
package com.lc.ibps.base.db.mybatis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.scripting.xmltags.XMLLanguageDriver;
import org.apache.ibatis.session.Configuration;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 在当前数据源上执行动态SQL：占位符写作 #{p0}、#{p1,jdbcType=VARCHAR}，按下标绑定参数数组。
 */
@Component
public class MybatisTemplateProvider {
	private SqlSessionTemplate sqlSessionTemplate;

	@Autowired
	public void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate) {
		this.sqlSessionTemplate = sqlSessionTemplate;
	}

	public List<?> query(String sql, Object[] params) {
		return sqlSessionTemplate.selectList(statement(sql, SqlCommandType.SELECT), toMap(params));
	}

	public int execute(String sql, Object[] params) {
		return sqlSessionTemplate.update(statement(sql, SqlCommandType.UPDATE), toMap(params));
	}

	/**
	 * Registers the SQL once as a mapped statement whose id is derived from its text.
	 */
	private String statement(String sql, SqlCommandType type) {
		Configuration configuration = sqlSessionTemplate.getConfiguration();
		// The id combines the command type, the text's hash and its length, e.g.
		// "dynamic.SELECT.<hash>.42". The same text therefore always maps to the same statement.
		String id = "dynamic." + type + "." + sql.hashCode() + "." + sql.length();
		// Locking the configuration makes check-and-add atomic. Without the lock, two concurrent
		// first calls could both try to add the same id, and addMappedStatement would reject the
		// second.
		synchronized (configuration) {
			if (!configuration.hasStatement(id, false)) {
				// The XML language driver parses dynamic tags and #{} placeholders against a Map
				// parameter.
				SqlSource sqlSource = new XMLLanguageDriver().createSqlSource(configuration, sql, Map.class);
				// A result map with no mappings and the HashMap type makes MyBatis map each row's
				// columns by name into a HashMap.
				ResultMap resultMap = new ResultMap.Builder(configuration, id + ".map", HashMap.class, List.of()).build();
				configuration.addMappedStatement(new MappedStatement.Builder(configuration, id, sqlSource, type)
						.resultMaps(List.of(resultMap)).build());
			}
		}
		return id;
	}

	private Map<String, Object> toMap(Object[] params) {
		Map<String, Object> map = new HashMap<>();
		// A null array binds nothing, so the SQL must then have no placeholders.
		for (int i = 0; params != null && i < params.length; i++) {
			map.put("p" + i, params[i]);
		}
		return map;
	}
}

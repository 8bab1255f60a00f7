package com.lc.ibps.base.framework.repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;

import com.lc.ibps.base.framework.persistence.dao.IQueryDao;

/**
 * 仓库基类：按主键读取，按命名语句查询，以及当前线程的“for update”读取模式。
 */
public abstract class AbstractRepository<PK, P, D> {
	private static final ThreadLocal<Boolean> FOR_UPDATE = new ThreadLocal<>();

	private SqlSessionTemplate sqlSessionTemplate;

	@Autowired
	public void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate) {
		this.sqlSessionTemplate = sqlSessionTemplate;
	}

	public abstract Class<P> getPoClass();

	protected abstract IQueryDao<PK, P> getQueryDao();

	public P get(PK id) {
		return getQueryDao().get(id);
	}

	/**
	 * Runs the query DAO's statement named statementKey with the parameters. idsStatementKey
	 * names the statement that reads only the ids, for a cache this library does not keep.
	 */
	public List<P> findByKey(String statementKey, String idsStatementKey, Map<String, Object> params) {
		// The query DAO is a MyBatis mapper proxy; its interface names the statements.
		String namespace = getQueryDao().getClass().getInterfaces()[0].getName();
		return sqlSessionTemplate.selectList(namespace + "." + statementKey, params);
	}

	/**
	 * Until removeForUpdate, reads of this thread that ask isForUpdate lock the rows they read.
	 */
	public void setForUpdate() {
		FOR_UPDATE.set(Boolean.TRUE);
	}

	public void removeForUpdate() {
		FOR_UPDATE.remove();
	}

	public static boolean isForUpdate() {
		return Boolean.TRUE.equals(FOR_UPDATE.get());
	}

	public ParamBuilder b() {
		return new ParamBuilder();
	}

	/**
	 * 查询参数构建器。
	 */
	public static class ParamBuilder {
		private final Map<String, Object> params = new HashMap<>();

		public ParamBuilder a(String key, Object value) {
			params.put(key, value);
			return this;
		}

		public Map<String, Object> p() {
			return params;
		}
	}
}

/*
 * Reads one persisted object by its primary key.
 */
package com.lc.ibps.base.framework.persistence.dao;

/**
 * 查询DAO：实现为MyBatis映射接口。
 */
public interface IQueryDao<PK, P> {

	P get(PK id);
}

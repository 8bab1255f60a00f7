/*
 * Reads users and employees through annotated MyBatis queries: users by id or account, employees
 * by id, and the active employees of a set of organisations.
 */
package com.lc.ibps.org.party.persistence.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * 用户与员工查询。
 */
@Mapper
public interface PartyQueryDao {

	@Select("select * from party_user where id = #{id}")
	PartyUserPo getUser(String id);

	@Select("select * from party_user where account = #{account}")
	PartyUserPo getUserByAccount(String account);

	@Select("select * from party_employee where id = #{id}")
	PartyEmployeePo getEmployee(String id);

	/**
	 * Returns only rows whose status is exactly 'actived' and whose group_id is in orgIds. The
	 * script's foreach turns the list into a bound IN list, so two ids become (?, ?).
	 */
	@Select("<script>select * from party_employee where status = 'actived' and group_id in "
			+ "<foreach collection='orgIds' item='orgId' open='(' separator=',' close=')'>#{orgId}</foreach></script>")
	List<PartyEmployeePo> findActiveEmployeeByOrgIds(List<String> orgIds);
}

package com.lc.ibps.bpmn.utils;

import java.util.List;

import com.lc.ibps.api.org.constant.PartyType;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.org.party.persistence.dao.PartyQueryDao;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * 用户与员工信息工具类。
 */
public class PartyUtil {

	private static PartyQueryDao dao() {
		return AppUtil.getBean(PartyQueryDao.class);
	}

	public static PartyUserPo getUser(String userId) {
		return dao().getUser(userId);
	}

	public static PartyEmployeePo getEmployee(String employeeId) {
		return dao().getEmployee(employeeId);
	}

	public static List<PartyEmployeePo> findActiveEmployeeByOrgIds(List<String> orgIds) {
		return dao().findActiveEmployeeByOrgIds(orgIds);
	}

	/**
	 * The name of an employee, or the full name of a user for any other party type; null when
	 * there is none.
	 */
	public static String get(String partyType, String id) {
		if (PartyType.EMPLOYEE.getValue().equals(partyType)) {
			PartyEmployeePo employee = getEmployee(id);
			return employee == null ? null : employee.getName();
		}
		PartyUserPo user = getUser(id);
		return user == null ? null : user.getFullname();
	}
}

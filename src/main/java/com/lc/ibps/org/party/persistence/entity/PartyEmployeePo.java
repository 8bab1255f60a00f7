/*
 * Employee persistence object that adds nothing to its inherited party_employee fields.
 */
package com.lc.ibps.org.party.persistence.entity;

/**
 * 员工。
 */
public class PartyEmployeePo extends PartyEmployeeTbl {
	private static final long serialVersionUID = 1L;
}

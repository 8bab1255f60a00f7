/*
 * Shifts a date by whole minutes; negative minutes move it back.
 */
package com.lc.ibps.base.core.util.time;

import java.util.Date;

/**
 * 日期工具类。
 */
public class DateUtil {

	public static Date addMinutes(Date date, int minutes) {
		// Multiplying by a long literal keeps large minute counts from overflowing int.
		return new Date(date.getTime() + minutes * 60000L);
	}
}

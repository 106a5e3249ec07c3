package com.ai.toptea.sysm.util;

import java.text.ParseException;
import java.util.Date;

import org.quartz.CronExpression;

/**
 * Evaluates time expressions. An expression is a Quartz cron expression (seconds minutes hours
 * day-of-month month day-of-week [year]); a time window needs "*" for the seconds, e.g.
 * "* * 8-17 ? * MON-FRI" holds on weekdays from 8:00 to 17:59:59.
 */
public class TimeExpressionUtil {

	/**
	 * Whether the time satisfies the expression, to the second.
	 * @throws ParseException if the expression is not a valid cron expression
	 */
	public static boolean isSatisfied(Date time, String expression) throws ParseException {
		return new CronExpression(expression).isSatisfiedBy(time);
	}
}

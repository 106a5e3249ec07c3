/*
 * Converts dates between formatted strings, epoch milliseconds and year, month and day fields,
 * using the default time zone and locale. String parsing falls back to the current time on any
 * failure.
 */
package com.ai.toptea.sysm.fm.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class ChangeDateType {

    public static long parseStrToLong(String toBeParse, String pattern) {//把格式化类型数据转换成长整型，解析失败时取当前时间
        Date date = null;
        try {
            // SimpleDateFormat is lenient by default, so single-digit fields such as "3:9:0" still
            // parse with a two-letter pattern.
            date = new SimpleDateFormat(pattern).parse(toBeParse);
        } catch (Exception e) {
            // A bad string, a bad pattern or null all land here, so the caller cannot tell the
            // fallback time from a parsed one.
            date = new Date();
        }
        return date.getTime();
    }
    // 将长整型按指定格式转成字串

    public static String parseLongToStr(long toBeParse, String pattern) {

        Date date = new Date(toBeParse);

        SimpleDateFormat sdf = new SimpleDateFormat(pattern);

        return sdf.format(date);

    }
    // 日期格式化为长整型

    public static long parseIntToLong(int year, int month, int day) {

        // The month is 1-based here and 0-based in GregorianCalendar, so 12 becomes 11 (December);
        // the time is local midnight.
        GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day);

        return calendar.getTime().getTime();

    }

    // 日期格式化为长整型

    public static long parseIntToLong(int year, int month, int day, int hour,

            int min) {

        // Seconds and milliseconds are zero.
        GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day, hour, min);

        return calendar.getTime().getTime();

    }
    public static void main(String[] args){
    	String str ="2002-1-1 3:9:0";
    	String pattern ="yyyy-MM-dd HH:mm:ss";
    	long l=ChangeDateType.parseStrToLong(str,pattern);
    	System.out.println(l);
    	String str2=ChangeDateType.parseLongToStr(l,pattern);
    	System.out.println(str2);
    	
    	long l2 = ChangeDateType.parseIntToLong(2002,12,1,0,0);
    	System.out.println(l2);
    	
    	long l3 = ChangeDateType.parseIntToLong(2002,12,1);
    	System.out.println(l3);
    	
    	System.out.println(ChangeDateType.parseLongToStr(System.currentTimeMillis(),pattern));
    }
}

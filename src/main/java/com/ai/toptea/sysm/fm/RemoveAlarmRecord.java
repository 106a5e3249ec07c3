/*
 * Background thread, started by its constructor only for a non-null data source, that truncates
 * the alarm table partition named after tomorrow's day of the month. Each pass logs any failure
 * and closes resources, then sleeps 24 hours. An interrupt during the sleep ends the thread.
 */
package com.ai.toptea.sysm.fm;

import com.ai.toptea.sysm.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;

import javax.sql.DataSource;

import org.apache.log4j.Category;

/**
 * 
 * 本类功能描述
 * 清理告警表中次日对应的分区数据，恢复表空间
 */

public class RemoveAlarmRecord extends Thread
{

    private DataSource dataSource;
    public final static String SQL_DELETE_ALARM="ALTER TABLE TF_TT_ALARM TRUNCATE PARTITION PAR_TF_TT_PERF_DAY_";
    public final static String SQL_DELETE_ALARM_HIS="";
    public final static String SQL_DELETE_ALARM_DETAIL="";   
    public final static String SQL_DELETE_ALARM_TARCK="";
    private Category logger = Category.getInstance(this.getClass());
    Calendar calendar = Calendar.getInstance();
    
    RemoveAlarmRecord(DataSource dataSource)
    {
        this.dataSource=dataSource;
        if(dataSource!=null)
            start();
    }

    @Override
    public void run()
    {
        Connection con = null;
        PreparedStatement ps = null;
        String sql="";
        while(true)
        {
            try
            {
                con=dataSource.getConnection();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // Calendar is lenient, so on the 31st, day 32 rolls into the next month and point
                // becomes 1.
                calendar.set(Calendar.DAY_OF_MONTH,calendar.get(Calendar.DAY_OF_MONTH)+1); 
                int point=calendar.get(Calendar.DAY_OF_MONTH);
                sql=SQL_DELETE_ALARM+point;
                ps=con.prepareStatement(sql);
                ps.executeQuery();
                ps.close();
            }
            catch (Exception e)
            {
                // The failure is logged with its statement, and the loop goes on to the next day.
                logger.error("清除历史性能数据在"+sql+"时出错", e);
                e.printStackTrace();
            }
            finally
            {
                BeanUtil.closeResource(ps, con);
            }
            try
            {
                // Sleeping after each pass makes every cycle last 24 hours plus the statement's
                // run time.
                sleep(24l * 60l * 60l * 1000l);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }
}

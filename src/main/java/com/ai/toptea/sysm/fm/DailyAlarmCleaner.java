/*
 * Runnable job that, on each run, discharges alarms older than a per-grade age through the
 * injected AlarmManager. setCleanDays fills the day counts for grades 0 to 4, setCleanUsers fills
 * the pool of user names, and run() builds one filter per grade whose end time is now minus that
 * grade's days. setAlarmManager must be called before run().
 */
package com.ai.toptea.sysm.fm;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 本类功能描述
 * 每日定时清理告警，清理规则：过期告警清理。
 * 清理人员：可配置，缺省为system。
 */

public class DailyAlarmCleaner implements Runnable
{
    private Log logger = LogFactory.getLog(getClass());
    private AlarmManager alarmManager;
    /**
     * Age in days used for any grade whose entry is left empty or set to zero or below.
     */
    private int DEFAULT_CLEAN_DAY = 90;
    private String cleanDays;
    /**
     * One slot per grade 0 to 4. run() cleans each slot, so the grade passed to the filter is the
     * array index. A slot that setCleanDays does not reach keeps DEFAULT_CLEAN_DAY.
     */
    private int[] cleanDaysByGrade = { DEFAULT_CLEAN_DAY, DEFAULT_CLEAN_DAY, DEFAULT_CLEAN_DAY, DEFAULT_CLEAN_DAY, DEFAULT_CLEAN_DAY };

    public void setAlarmManager(AlarmManager manager)
    {
        this.alarmManager = manager;
    }

    public void setCleanDays(String cleanDay)
    {
        this.cleanDays = cleanDay;
        // Entry i sets grade i, so "30,,60" gives 30, 90 and 60 days to grades 0 to 2. A
        // non-numeric entry makes parseInt throw, and at most five entries fit.
        String[] days = this.cleanDays.split(",");
        for (int i = 0; i < days.length; i++)
        {
            if (days[i] != null && days[i].length() != 0)
            {
                int day = Integer.parseInt(days[i]);
                if (day > 0)
                    cleanDaysByGrade[i] = day;
                else
                    cleanDaysByGrade[i] = DEFAULT_CLEAN_DAY;
            }
            else
                cleanDaysByGrade[i] = DEFAULT_CLEAN_DAY;
        }
    }

    @Override
    public void run()
    {
        // A single timestamp keeps all five deadlines relative to the same moment.
        long current = System.currentTimeMillis();
        for (int i = 0; i < cleanDaysByGrade.length; i++)
        {
            int day = cleanDaysByGrade[i];
            AlarmFilterInfo filter = new AlarmFilterInfo();
            filter.setLength(new Integer(Integer.MAX_VALUE));
            filter.setGrades(new int[] { i });
            // The long literals widen the product, so 90 days gives 7,776,000,000 ms with no int
            // overflow.
            long deadLine = current - day * 24l * 60l * 60l * 1000l;
            filter.setEndTime(deadLine);
            filter.setIncludeFwdAlarm(AlarmFilterInfo.NOT_INCLUDE_FWD_ALARM);// 父子关系告警也销岗
            // A user is drawn again for each grade, so one run may record different users.
            String dischargeUser = _getDischargeUser();
            logger.debug(">>告警自动清除, [grade] : " + i + ", [cleanDays] : " + day + ", [dischargeUser] : "
                    + dischargeUser+", [clearMethod] : " + clearMethod);
            alarmManager.dischargeAlarm(filter, dischargeUser, clearMethod);
        }
    }

    private String[] dischargeUsers = { "system" };
    private String clearMethod="日常清理过期告警";
    public void setCleanUsers(String users)
    {
        // Null or empty input keeps the current pool.
        if (users != null && users.length() > 0)
            dischargeUsers = users.split(",");
    }

    private String _getDischargeUser()
    {
        return dischargeUsers[_random()];
    }
    
    private int _random(){
        if(dischargeUsers.length == 1) return 0;
        // Math.random() is always below 1, so the index runs from 0 to length minus 1.
        return (int)Math.floor(Math.random()*dischargeUsers.length);
    }
    
    public static void main(String[] args){
        DailyAlarmCleaner dac = new DailyAlarmCleaner();
        dac.setCleanUsers("operator,root,sysmgr,test,report");
        for(int i=0; i<20; i++){
            System.out.println(dac._getDischargeUser());
        }
    }

    public String[] getDischargeUsers() {
        return dischargeUsers;
    }

    public String getClearMethod() {
        return clearMethod;
    }

    public void setClearMethod(String clearMethod) {
        this.clearMethod = clearMethod;
    }
}

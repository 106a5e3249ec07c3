package com.ai.toptea.sysm.fm.discharge;

import com.ai.toptea.sysm.fm.AlarmRule;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.quartz.CronExpression;

/**
 * 
 * 本类功能描述 可用于自动清除告警、反馈会话的规则。
 */

public class AlarmDischargeRule extends AlarmRule
{
    public static final String USER_SYSTEM = "system";
    
    /** 是否同时清除或处理全部的子告警或子反馈会话。 */
    private boolean includeAttach;

    /** 释放方式的描述，例如：“日常清理过期告警”、“限期超时工单自动退单” */
    private String dischargeMethod = "日常清理过期告警";

    /** 释放人员，以字符串表示时多个人之间用分号";"隔开。例如：zhangsan;lisi */
    private String[] dischargeUsers;

    /** 自动清除时间表，格式为CRON，例如每周三中午12点 */
    private String dischargeSchedule;

    private CronExpression dischargeCE;

    private Date nextDischargeTime;

    /**
     * 
     * 获取释放方式的描述
     * @return 释放方式的描述
     */
    public String getDischargeMethod()
    {
        return dischargeMethod;
    }

    /**
     * 
     * 设置释放方式的描述，例如：“日常清理过期告警”、“限期超时工单自动退单”
     * @param dischargeMethod 释放方式的描述，例如：“日常清理过期告警”、“限期超时工单自动退单”
     */
    public void setDischargeMethod(String dischargeMethod)
    {
        this.dischargeMethod = dischargeMethod;
    }

    /**
     * 
     * 获取真正的释放方式的描述。如果给出的描述为空，则作特殊处理。
     * @return 真正的释放方式的描述
     */
    public String getRealDischargeMethod()
    {
        if ((this.dischargeMethod == null) || (this.dischargeMethod.length() <= 0))
        {
            return "自动清除规则" + "(" + this.getId() + ")";
        }
        else
        {
            return this.dischargeMethod;
        }
    }

    /**
     * 
     * 获取释放人员
     * @return 释放人员
     */
    public String[] getDischargeUsers()
    {
        return dischargeUsers;
    }

    /**
     * 
     * 设置释放人员
     * @param dischargeUsers 释放人员
     */
    public void setDischargeUsers(String[] dischargeUsers)
    {
        this.dischargeUsers = dischargeUsers;
    }

    /**
     * 
     * 获取拼接好的释放人，方便页面输入
     * @return 释放人，多个人之间用分号";"隔开。
     */
    public String getDischargeUsersAsString()
    {
        return _join(dischargeUsers, ";");
    }

    /**
     * 
     * 设置释放人，多个人之间用分号";"隔开。内部拆分为数组准备。
     * @param dischargeUsersStr 释放人，例如:"zhangsan;lisi"
     */
    public void setDischargeUsersAsString(String dischargeUsersStr)
    {
        // A null or empty value keeps the current users. Splitting on ";" turns "a;b" into [a, b],
        // and "a;;b" leaves an empty middle entry.
        if ((dischargeUsersStr != null) && (dischargeUsersStr.length() > 0))
            this.dischargeUsers = dischargeUsersStr.split(";");
    }

    /**
     * 
     * 随机获取一个释放人，供调用方使用。
     * @return 释放人
     */
    public String getRandomDischargeUser()
    {
        // Falls back to "system" when no users are set.
        if ((dischargeUsers == null) || (dischargeUsers.length == 0))
            return USER_SYSTEM;
        else
            return dischargeUsers[_random()];
    }

    /**
     * 
     * 生成随机数，用来随机选取一个自动清除用户。
     * @return 随即产生的index
     */
    private int _random()
    {
        // 只有一个用户的情况下，直接返回第一个，也就是0
        if (this.dischargeUsers.length == 1)
            return 0;
        else
            return (int) Math.floor(Math.random() * this.dischargeUsers.length);
    }

    /**
     * 
     * 判断是否同时清除或处理全部的子告警或子反馈会话。
     * @return true，清除或处理，false，仅清除或处理本身。
     */
    public boolean isIncludeAttach()
    {
        return includeAttach;
    }

    /**
     * 
     * 设置是否同时清除或处理全部的子告警或子反馈会话。
     * @param includeAttach true，清除或处理，false，仅清除或处理本身。
     */
    public void setIncludeAttach(boolean includeAttach)
    {
        this.includeAttach = includeAttach;
    }

    /**
     * Prints the TreeSet in string order, "-1", "22.3", "22.3.1". The list copy keeps that order.
     */
    public static void main(String[] args)
    {
        Set<String> set = new TreeSet<String>();
        set.add("22.3");
        set.add("-1");
        set.add("22.3.1");
        System.out.println(set);

        List<String> list = new ArrayList<String>();
        list.addAll(set);
        System.out.println(list);

    }

    /**
     * 
     * 获取自动清除时间表。
     * @return 自动清除时间表
     */
    public String getDischargeSchedule()
    {
        return dischargeSchedule;
    }

    /**
     * 
     * 设置自动清除时间表。
     * @param dischargeSchedule 自动清除时间表
     */
    public void setDischargeSchedule(String dischargeSchedule)
    {
        // A valid cron sets the next time strictly after now, and an empty schedule clears both
        // fields. An invalid cron throws IllegalArgumentException and leaves the rule as it was.
        if ((dischargeSchedule != null) && (dischargeSchedule.length() > 0))
            try
            {
                this.dischargeCE = new CronExpression(dischargeSchedule);
                nextDischargeTime = dischargeCE.getNextValidTimeAfter(new Date());
            }
            catch (ParseException e)
            {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        else
        {
            this.dischargeCE = null;
            this.nextDischargeTime = null;
        }
        this.dischargeSchedule = dischargeSchedule;
    }

    /**
     * 判断自动清除任务是否需要执行。
     * @return 如果需要，返回true，否则返回false。
     */
    public boolean needDischarge()
    {
        // 如果状态为停止（0），则直接返回false
        if (this.getStatus() == STATUS_DISABLE)
            return false;

        // 如果nextFireTime为空，这说明这是一个新的任务，只需要根据状态判断
        if (this.nextDischargeTime == null)
        {
            // Without a schedule this returns true on every call while the status is non-zero. A
            // schedule with no time left, such as one in a past year, returns false.
            return this.dischargeCE == null;
        }

        Date currentTime = new Date();
        // 当前时间已到刷新时刻，则计算下一次时刻并返回true，否则返回false。
        if (currentTime.before(this.nextDischargeTime) == false)
        {
            // The next time is computed from now, not from the missed slot, so several missed
            // fires collapse into one run. This call changes state, so a second call at the same
            // instant returns false.
            this.nextDischargeTime = this.dischargeCE.getNextValidTimeAfter(currentTime);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * 
     * 获取下一次自动清除的时刻。
     * @return 下一次自动清除的时刻
     */
    public Date getNextDischargeTime()
    {
        return this.nextDischargeTime;
    }
}

/*
 * Runs as a periodic check that counts the invalid rules reported by the define and unite
 * managers. It then raises or clears one event on a configured object. Each run keeps its counts
 * in fields as the baseline for the next run. setMode must be called before run, because it
 * creates the logger and the mode text used in messages.
 */
package com.ai.toptea.sysm.fm.task;

import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.MoInfo;
import com.ai.toptea.sysm.fm.AlarmDefineManager;
import com.ai.toptea.sysm.fm.AlarmInfo;
import com.ai.toptea.sysm.fm.AlarmManager;
import com.ai.toptea.sysm.fm.AlarmUniteManager;
import com.ai.toptea.sysm.fm.EventInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CheckAlarmInvalidRuleTask implements Runnable
{
    /**
     * Stays null until setMode runs; run uses it even inside its catch block.
     */
    private Log                     logger              = null;
    private AlarmManager            alarmManager        ;
    private AlarmDefineManager      alarmDefineManager  ;
    private AlarmUniteManager       alarmUniteManager   ;
    private ConfigManager           configManager       ;
    /** 存在无效规则时产生的告警级别 */
    private int                     alarmGrade           = 2;
    /**
     * Gives the DN of the object that events are attached to. If no object has this DN, a run logs
     * an error and sends nothing.
     */
    private String                  alarmDn               = "com.linkage.toptea";
    private int mode;
    private String modeName;
    /**
     * Keeps the counts from the previous run, starting at 0, so the first run can never send a
     * recovery.
     */
    private int defineCount = 0;
    private int uniteCount = 0;
    
    @Override
    public void run()
    {
        try {
            // 保存上次无效的规则数量
            int lastDefineCount = defineCount;
            int lastUniteCount = uniteCount;
            // 设置当前无效的级别重定义规则数量
            defineCount = this.alarmDefineManager.getInvalidRules().size();
            this.logger.debug("校验无效的" + modeName + "级别重定义规则，共有" + defineCount + "条");

            // 设置当前无效的合并关键字规则数量
            uniteCount = this.alarmUniteManager.getInvalidRules().size();
            this.logger.debug("校验无效的" + modeName + "合并关键字规则，共有" + uniteCount + "条");
            
            // 获取存在的对象
            MoInfo mo = this.configManager.findMoByDn(alarmDn);
            // The counts are already stored at this point, so a run that stops here still becomes
            // the baseline for the next comparison.
            if (mo == null) {
                this.logger.error("对象不存在，DN：" + alarmDn);
                return;
            }
            
            // A grade of -1 means send nothing. Example: previous counts 3 and 0, now 0 and 0,
            // gives -2. The following run sees 0 and 0 on both sides and stays at -1, so recovery
            // is sent only once.
            int grade = -1;
            // 存在无效规则时按告警级别告警；无效规则全部消失时以-2恢复
            if (defineCount > 0 || uniteCount > 0) {
                grade = alarmGrade;
            }
            else if (lastDefineCount > 0 || lastUniteCount > 0) {
                grade = -2;
            }
            if (grade != -1) {
                // 封装事件对象
                EventInfo eventInfo = new EventInfo();
                eventInfo.setSource("fm");
                eventInfo.setCode("checkInvalidRule");
                eventInfo.setMoId(mo.getId());
                eventInfo.setGrade(grade);
                eventInfo.setContent("无效" + modeName + "级别重定义规则" + defineCount + "条;无效" 
                   + modeName + "合并关键字规则" + uniteCount + "条");
                eventInfo.setTime(System.currentTimeMillis());
                // Every raise and recovery event from this task carries this same literal case id.
                eventInfo.setCaseId("defineCount_uniteCount");
                // 触发事件
                this.alarmManager.alert(eventInfo);
            }
        }
        catch (Exception e) {
            this.logger.error("校验无效" + modeName + "规则失败：" + e.getMessage(), e);
        }
    }

    public int getAlarmGrade()
    {
        return alarmGrade;
    }

    public void setAlarmGrade(int alarmGrade)
    {
        this.alarmGrade = alarmGrade;
    }

    public String getAlarmDn()
    {
        return alarmDn;
    }

    public void setAlarmDn(String alarmDn)
    {
        this.alarmDn = alarmDn;
    }

    public void setAlarmDefineManager(AlarmDefineManager alarmDefineManager)
    {
        this.alarmDefineManager = alarmDefineManager;
    }

    public void setAlarmUniteManager(AlarmUniteManager alarmUniteManager)
    {
        this.alarmUniteManager = alarmUniteManager;
    }

    public void setConfigManager(ConfigManager configManager)
    {
        this.configManager = configManager;
    }

    public void setAlarmManager(AlarmManager alarmManager)
    {
        this.alarmManager = alarmManager;
    }
    
    /** 设置模式：0为告警，其他为预警 */
    public void setMode(int mode)
    {
        this.mode = mode;
        // Treats any mode other than MODE_ALARM as forecast, both in the message text and in the
        // choice of logger.
        modeName = (this.mode == AlarmInfo.MODE_ALARM) ? "告警" : "预警";
        logger = this.mode == AlarmInfo.MODE_ALARM 
            ? LogFactory.getLog(CheckAlarmInvalidRuleTask.class) 
            : LogFactory.getLog(CheckForecastInvalidRuleTask.class);
    }
}

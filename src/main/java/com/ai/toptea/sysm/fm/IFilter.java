package com.ai.toptea.sysm.fm;

/**
 * 
 * 本类功能描述 告警过滤器接口，定义了过滤规则，继承这个接口时，表明可以使用过滤功能。
 * 将过滤规则的定义和过滤动作抽象出来，而不将其封装在某个类里。
 */

public interface IFilter {
    /**
     * 对告警进行过滤。
     * 
     * @param alarms 需要过滤的告警集合。
     * @return 过滤后的告警集合。
     */
    public AlarmInfo[] filter(AlarmInfo[] alarms);
}

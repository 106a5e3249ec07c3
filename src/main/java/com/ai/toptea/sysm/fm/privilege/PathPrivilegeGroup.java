/*
 * Pairs one include unit with an ordered list of exclude units carved out of it, and orders groups
 * by the include unit's path.
 */
package com.ai.toptea.sysm.fm.privilege;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Title: 告警路径权限组</p>
 */
public class PathPrivilegeGroup implements Comparable<PathPrivilegeGroup>
{
    private PathPrivilegeUnit       includeUnit    = null;
    private List<PathPrivilegeUnit> excludeUnitList= new ArrayList<PathPrivilegeUnit>();
    
    public PathPrivilegeUnit getIncludeUnit()
    {
        return includeUnit;
    }
    
    public void setIncludeUnit(PathPrivilegeUnit includeUnit)
    {
        this.includeUnit = includeUnit;
    }
    
    public List<PathPrivilegeUnit> getExcludeUnitList()
    {
        return excludeUnitList;
    }
    
    public void setExcludeUnitList(List<PathPrivilegeUnit> excludeUnitList)
    {
        this.excludeUnitList = excludeUnitList;
    }
    
    /**
     * 功能：增加不包含单元
     */
    public void addExcludeUnit(PathPrivilegeUnit excludeUnit)
    {
        excludeUnitList.add(excludeUnit);
    }
    
    /**
     * 功能：获取最后一个不包含单元
     */
    public PathPrivilegeUnit getLastExcludeUnit()
    {
        // Returns null rather than throwing when no exclude unit has been added.
        if (excludeUnitList.size() > 0) {
            return excludeUnitList.get(excludeUnitList.size() -1);
        }
        else {
            return null;
        }
    }

    /**
     * 功能：重写toString方法
     */
    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        // Renders the include unit, then each exclude unit, separated by spaces, for example "y(a)
        // n(a.b) n(a.c)".
        buf.append(this.includeUnit);
        for (int i = 0; i < excludeUnitList.size(); i++) {
            buf.append(" ").append(this.excludeUnitList.get(i));
        }
        return buf.toString();
    }

    /**
     * 功能：按包含单元路径排序
     */
    @Override
    public int compareTo(PathPrivilegeGroup o)
    {
       // Compares only include paths, as plain strings, and needs an include unit on both sides.
       // Groups with equal include paths compare as 0 whatever their exclusions. "a.b" sorts after
       // "a" but before "a0", since '.' precedes '0'.
       return this.includeUnit.getPath().compareTo(o.getIncludeUnit().getPath());
    }
}

/*
 * Holds one user's path privileges as a list of groups and a separate set of ID strings. Each
 * group pairs one include unit with its exclude units. The list starts empty and is filled through
 * addGroup or replaced through setGroupList. isIncludeAll and isExcludeAll read only that list,
 * never the ID set.
 */
package com.ai.toptea.sysm.fm.privilege;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>Title: 告警路径权限对象</p>
 */
public class PathPrivilege
{
    /** 用户编号 */
    private String  userId                 = null;
    /** 权限组列表 */
    private List<PathPrivilegeGroup> groupList = new ArrayList<PathPrivilegeGroup>();
    /** 部门编号Id集合 */
    private Set<String>     privilegeIdSet = new HashSet<String>();
    
    public String getUserId()
    {
        return this.userId;
    }
    
    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public List<PathPrivilegeGroup> getGroupList()
    {
        return this.groupList;
    }

    public void setGroupList(List<PathPrivilegeGroup> groupList)
    {
        this.groupList = groupList;
    }
    
    /**
     * 功能：增加权限组
     */
    public void addGroup(PathPrivilegeGroup group)
    {
        // Stores the group as given, with no duplicate check, so later changes to that group show
        // through this object.
        this.groupList.add(group);
    }
    
    /**
     * 功能：输出用户编号及各权限组
     */
    @Override
    public String toString()
    {
        // Gives the user line, then one line per group. For example, "[userId] : u1" is followed
        // by "y() n(a.b)" for a group that includes the root and excludes a.b.
        StringBuffer buf = new StringBuffer("[userId] : " + this.userId);
        for (int i = 0; i < this.groupList.size(); i++) {
            buf.append("\n").append(this.groupList.get(i));
        }
        return buf.toString();
    }
    
    /**
     * 功能：获取部门编号ID集合
     * @return Set<String>
     */
    public Set<String> getPrivilegeIdSet()
    {
        return this.privilegeIdSet;
    }

    /**
     * 功能：设置部门编号ID集合
     * @return void
     */
    public void setPrivilegeIdSet(Set<String> privilegeIdSet)
    {
        this.privilegeIdSet = privilegeIdSet;
    }
    
    /** Functional Desription: 是否全包括 */
    public boolean isIncludeAll()
    {
        for (int i = 0; i < groupList.size(); i++) {
            PathPrivilegeGroup group = groupList.get(i);
            // Returns true as soon as any group includes the root path and has no exclude units at
            // all. A root include with even one exclude does not count.
            if (group.getIncludeUnit().isIncludeAll()
                && group.getExcludeUnitList().size() == 0) {
                return true;
            }
        }
        return false;
    }
    
    /** Functional Desription: 是否全不包括 */
    public boolean isExcludeAll()
    {
        // Only an empty group list counts as excluding everything; a group whose include unit is
        // itself EXCLUDE_ALL does not.
        if (this.groupList.size() == 0) {
            return true;
        }
        return false;
    }
}

/*
 * Represents one privilege entry: an include or exclude flag applied to a dot-separated path,
 * where the empty root path stands for everything. INCLUDE_ALL and EXCLUDE_ALL are shared root
 * instances. Because units have setters, changing one of those instances changes it everywhere it
 * is used.
 */
package com.ai.toptea.sysm.fm.privilege;

/**
 * <p>Title: 告警路径权限单元</p>
 */
public class PathPrivilegeUnit implements Comparable<PathPrivilegeUnit>
{
    /** 根路径 */
    public static final String       PATH_ROOT          = "";
    /** 路径分隔符 */
    public static final String       PATH_SEPARATOR     = ".";
    /** 权限：包括 */
    public static final int          PRIVILEGE_INCLUDE    = 1;
    /** 权限：不包括 */
    public static final int          PRIVILEGE_EXCLUDE    = 0;
    /** 权限：全包括 */
    public static final PathPrivilegeUnit INCLUDE_ALL        = new PathPrivilegeUnit(PRIVILEGE_INCLUDE, PATH_ROOT);
    /** 权限：全不包括 */
    public static final PathPrivilegeUnit EXCLUDE_ALL        = new PathPrivilegeUnit(PRIVILEGE_EXCLUDE, PATH_ROOT);
    
    /** 权限 */
    private int     privilege    = PRIVILEGE_INCLUDE;
    /** 路径 */
    private String    path         = null;
    
    /**
     * Stores the flag and path as given, with no check against the two flag constants. compareTo,
     * isIncludeAll and isExcludeAll need a non-null path.
     */
    public PathPrivilegeUnit(int privilege, String path)
    {
        this.privilege       = privilege;
        this.path            = path;
    }
    
    public int getPrivilege()
    {
        return privilege;
    }
   
    public void setPrivilege(int privilege)
    {
        this.privilege = privilege;
    }
    
    public String getPath()
    {
        return path;
    }
    
    public void setPath(String path)
    {
        this.path = path;
    }

    /**
     * 功能：重写compareTo方法
     */
    @Override
    public int compareTo(PathPrivilegeUnit o)
    {
        // Orders by path first, then by flag. For the same path, the exclude unit sorts first:
        // n(a) before y(a), because 0 - 1 = -1.
        int result = this.path.compareTo(o.getPath());
        if (result == 0) {
            return this.privilege - o.getPrivilege();
        }
        return result;
    }

    /**
     * 功能：重写toString方法
     */
    @Override
    public String toString()
    {
        // Any flag other than PRIVILEGE_INCLUDE prints as "n", so a value such as 5 shows as
        // excluded.
        return (this.privilege == PRIVILEGE_INCLUDE ? "y(" : "n(") + this.path + ")";
    }
    
    /** Functional Desription: 是否全包括 */
    public boolean isIncludeAll()
    {
        // Matches by value, not identity, so any unit built with the include flag and the empty
        // path counts, not only INCLUDE_ALL.
        if (this.privilege == PathPrivilegeUnit.PRIVILEGE_INCLUDE
            && this.path.equals(PathPrivilegeUnit.PATH_ROOT)) {
            return true;
        }
        return false;
    }
    
    /** Functional Desription: 是否全不包括 */
    public boolean isExcludeAll()
    {
        // Applies the same value test as isIncludeAll, but with the exclude flag.
        if (this.privilege == PathPrivilegeUnit.PRIVILEGE_EXCLUDE
            && this.path.equals(PathPrivilegeUnit.PATH_ROOT)) {
            return true;
        }
        return false;
    }
}

/*
 * Builds, caches and combines each user's path-based alarm privileges. On a cache miss, the user's
 * roles are read from the security manager. Each readable privilege's include and exclude paths
 * become a PathPrivilege made of groups, each one include path minus excluded subpaths, and these
 * are unioned into one object stored in privilegeMap. Paths are normalized to dot form with "" as
 * the root, and all set algebra reduces to _operateUnits, where an include unit stands for a
 * subtree and an exclude unit for everything outside one. Security events evict the affected cache
 * entries.
 */
package com.ai.toptea.sysm.fm.privilege;

import com.ai.toptea.sysm.auc.AuthorizationInfo;
import com.ai.toptea.sysm.auc.PrivilegeInfo;
import com.ai.toptea.sysm.auc.SecurityEventObject;
import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.event.TopicEventCenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * 告警权限管理器实现类
 */
public class AlarmPrivilegeManagerImpl implements AlarmPrivilegeManager, Listener {

	public static final String SECURITY_PATH_SEPARATOR = "/";// 路径分隔符

	// 路径比较返回值
	public static final int PATH_COMPARE_EQUAL = 0;// 次路径等于主路径
	/**
	 * These codes are returned by _comparePath(path1, path2): SUB means path1 lies under path2,
	 * CONTAIN means path1 is an ancestor of path2.
	 */
	public static final int PATH_COMPARE_CONTAIN = 1;// 次路径包含主路径
	public static final int PATH_COMPARE_SUB = 2;// 次路径是主路径的子路径
	public static final int PATH_COMPARE_EMPTY = 3;// 次路径与主路径没有包含关系

	// 路径组之间的运算
	public static final int OPERATION_INTERSECTION = 0;// 交
	/**
	 * The same pair of units can give different results per operation, e.g. equal paths of
	 * opposite privilege give EXCLUDE_ALL for intersection but INCLUDE_ALL for union.
	 */
	public static final int OPERATION_UNION = 1;// 并

	// 日志记录
	private static Logger logger = Logger.getLogger(AlarmPrivilegeManagerImpl.class);

	// 安全管理器
	private com.ai.toptea.sysm.auc.SecurityManager securityManager;

	// 路径权限缓存
	private Map<String, PathPrivilege> privilegeMap = new HashMap<String, PathPrivilege>();

	// 读写锁
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Every access to the HashMap privilegeMap goes through these two views of one lock: lookups
	 * share the read lock, while building, eviction and clearing hold the write lock alone.
	 */
	private ReentrantReadWriteLock.ReadLock rlock = lock.readLock();
	private ReentrantReadWriteLock.WriteLock wlock = lock.writeLock();

	// 事件中心
	private TopicEventCenter eventCenter;

	/**
	 * eventCenter must already be injected through setEventCenter, otherwise this call throws
	 * NullPointerException.
	 */
	public void init() {
		logger.debug("注册用户权限变更事件监听...");
		eventCenter.addListener("security", this);// 注册事件监听
	}

	/**
	 * The next lookup for each user rebuilds its entry from the security manager.
	 */
	public void clearCache() {
		wlock.lock();
		try {
			privilegeMap.clear();
		} finally {
			wlock.unlock();
		}
	}

	/**
	 * 根据User获取权限
	 */
	public PathPrivilege getPrivilegeByUserId(String user) {
		// Null or empty ids return null without touching the cache, so no entry is ever stored for
		// them.
		if (user == null || user.length() == 0)
			return null;

		// 优先从缓存中获取
		rlock.lock();
		try {
			if (privilegeMap.containsKey(user)) {
				return privilegeMap.get(user);
			}
		} finally {
			rlock.unlock();
		}

		// The read lock is released before the write lock is taken because ReentrantReadWriteLock
		// cannot upgrade a held read lock; readers wait while generation runs under the write
		// lock.
		wlock.lock();
		try {
			PathPrivilege pathPrivilege = generatePathPrivilege(user);
			privilegeMap.put(user, pathPrivilege);
			return pathPrivilege;
		} finally {
			wlock.unlock();
		}
	}

	/**
	 * Narrows the user's cached privilege to the requested paths: with neither list given the
	 * cached object is returned as is, otherwise the requested paths become their own
	 * PathPrivilege, which is intersected with the cached one, so the result never grants more
	 * than the user holds.
	 */
	public PathPrivilege getPrivilegeByUserId(String user, String[] include, String[] exclude) {
		if ((include == null || include.length == 0) && (exclude == null || exclude.length == 0)) {
			return getPrivilegeByUserId(user);
		}

		if (include == null || include.length == 0) {
			// An exclude-only request starts from the root, so exclude {"/x"} becomes everything
			// except ".x" before the intersection.
			include = new String[] { "" };
		}

		PathPrivilege expectPp = generatePathPrivilege(user, include, exclude);
		// Null here means every requested path was null, and the whole request yields null rather
		// than an empty grant.
		if (expectPp == null)
			return null;

		PathPrivilege defaultPp = getPrivilegeByUserId(user);
		if (defaultPp == null)
			return null;

		// The intersection needs both objects to carry the same non-null user id; both were built
		// for user.
		return _intersectPathPrivilege(defaultPp, expectPp);
	}

	/**
	 * 根据用户的授权生成路径权限对象
	 */
	public PathPrivilege generatePathPrivilege(String userId) {
		if (userId == null || userId.length() == 0)
			return null;

		// 获取用户授权列表
		Collection auths = securityManager.listAuthorizations(userId);

		PathPrivilege pathPrivilege = null;
		PathPrivilege ppTemp = null;
		// 存储用户拥有的所有权限编码
		Set<String> privilegeIdSet = new HashSet<String>();

		// 获取授权角色的所有权限，并合并
		for (Iterator iter = auths.iterator(); iter.hasNext();) {
			AuthorizationInfo authInfo = (AuthorizationInfo) iter.next();
			String roleId = authInfo.getRoleId();// 获取roleId

			// 获取该角色的权限列表
			Collection privileges = securityManager.listPrivileges(roleId);

			// 遍历权限，获取路径权限
			for (Iterator iterator = privileges.iterator(); iterator.hasNext();) {
				PrivilegeInfo privilegeInfo = (PrivilegeInfo) iterator.next();

				// 只解析被管对象权限
				if (!privilegeInfo.getDomainName().equals("被管对象域"))
					continue;

				// 记录所有拥有的权限
				privilegeIdSet.add(privilegeInfo.getId());

				// 对于非（星号）和（r）的权限，跳过该权限的解析
				if (privilegeInfo.getOperations() == null)
					continue;
				// A privilege is parsed only if its operations contain '*' or 'r'. Ids of
				// privileges skipped here were still recorded above, so a later change to one of
				// them still evicts this user's cache entry.
				boolean isStar = privilegeInfo.getOperations().indexOf('*') != -1;
				if (!isStar) {
					if (privilegeInfo.getOperations().indexOf('r') == -1) {
						continue;
					}
				}

				// 生成路径对象，并添加到pathPrivilege
				ppTemp = generatePathPrivilege(userId, privilegeInfo.getIncludes(), privilegeInfo.getExcludes());

				// A privilege without include paths yields null and adds nothing. The first result
				// is taken as is and later ones are merged into it, because _unionPathPrivilege
				// changes and returns its first argument.
				if (ppTemp != null) {
					logger.debug("[privilegeId] : " + privilegeInfo.getId() + "\n[PathPrivilege] : " + ppTemp + "\n");
					if (pathPrivilege == null) {
						pathPrivilege = ppTemp;
					} else {
						pathPrivilege = _unionPathPrivilege(pathPrivilege, ppTemp);
					}
				}
			}
		}

		// 如果为空，新建一个
		if (pathPrivilege == null) {
			// A user with no readable paths still gets an object carrying the id, so the cache
			// keeps an entry and eviction by privilege id still works.
			pathPrivilege = new PathPrivilege();
			pathPrivilege.setUserId(userId);
		}

		// This set is assigned on every object returned here, which _clearCacheByPrivilegeId
		// relies on when it reads getPrivilegeIdSet from cached entries.
		pathPrivilege.setPrivilegeIdSet(privilegeIdSet);

		return pathPrivilege;
	}

	/**
	 * 路径格式化，"/"替换为"."
	 * @param path
	 * @return
	 */
	private String _formatPath(String path) {
		if (path == null)
			return null;

		// The regex "/" matches only the slash. Examples: "/a/b" and "a/b" both become ".a.b",
		// while "/" and "" both become "", the root.
		path = path.replaceAll(SECURITY_PATH_SEPARATOR, ".");

		if (path.equals(""))
			return path;
		if (path.equals("."))
			return "";

		if (!path.startsWith(".")) {
			path = "." + path;
		}

		return path;
	}

	// privilege：1为包含，0为不包含
	private PathPrivilegeUnit _generatePathPrivilegeUnit(int privilege, String path) {
		path = _formatPath(path);
		if (path == null)
			return null;

		// Root paths map to the shared INCLUDE_ALL or EXCLUDE_ALL constants, which other methods
		// compare by identity (==), not by path.
		if (path.equals("")) {
			return (privilege == PathPrivilegeUnit.PRIVILEGE_INCLUDE) ? PathPrivilegeUnit.INCLUDE_ALL
					: PathPrivilegeUnit.EXCLUDE_ALL;
		}

		return new PathPrivilegeUnit(privilege, path);
	}

	/**
	 * 根据用户ID、include路径列表和exclude路径生成路径权限对象
	 * @param userId
	 *            String
	 * @param include
	 *            路径列表
	 * @param exclude
	 *            路径列表
	 * @return 路径权限对象
	 */
	public PathPrivilege generatePathPrivilege(String userId, String[] include, String[] exclude) {
		// Without includes no group can be built, so null is returned even when excludes are
		// given; getPrivilegeByUserId supplies the root as include for exclude-only requests.
		if (include == null || include.length == 0)
			return null;

		List<PathPrivilegeUnit> unitList = new ArrayList<PathPrivilegeUnit>();

		PathPrivilegeUnit unit = null;

		// 收集所有路径
		if (include != null) {
			for (int i = 0; i < include.length; i++) {
				unit = _generatePathPrivilegeUnit(PathPrivilegeUnit.PRIVILEGE_INCLUDE, include[i]);
				if (unit != null) {
					unitList.add(unit);
				}
			}
		}

		// 收集所有路径
		if (exclude != null) {
			for (int i = 0; i < exclude.length; i++) {
				unit = _generatePathPrivilegeUnit(PathPrivilegeUnit.PRIVILEGE_EXCLUDE, exclude[i]);
				if (unit != null) {
					unitList.add(unit);
				}
			}
		}

		// 格式化路径权限
		_formatPathPrivilegeUnitList(unitList);

		logger.debug("权限格式化后：" + unitList);

		// Formatting always keeps the first unit, so the list is empty only when every path was
		// null.
		if (unitList.size() == 0)
			return null;

		// 构建权限组列表
		PathPrivilege pp = new PathPrivilege();
		pp.setUserId(userId);

		PathPrivilegeUnit includeUnit = null;
		PathPrivilegeUnit excludeUnit = null;
		PathPrivilegeUnit lastExcludeUnit = null;

		// Each surviving include starts its own group. Example: include {"/a"}, exclude {"/a/b",
		// "/a/b/c"} formats to .a(1), .a.b(0), the deeper exclude being dropped as redundant,
		// giving one group .a minus [.a.b].
		for (int i = 0; i < unitList.size(); i++) {
			includeUnit = unitList.get(i);
			if (includeUnit.getPrivilege() == PathPrivilegeUnit.PRIVILEGE_EXCLUDE) {
				continue;
			}

			PathPrivilegeGroup ppg = new PathPrivilegeGroup();
			ppg.setIncludeUnit(includeUnit);
			pp.addGroup(ppg);

			// The scan stops at the first later unit whose path is unrelated to the include, so
			// only excludes reached before it are attached; nested includes are not attached here,
			// since the outer loop makes them separate groups.
			for (int j = i + 1; j < unitList.size(); j++) {
				excludeUnit = unitList.get(j);
				int compareResult = _comparePath(excludeUnit.getPath(), includeUnit.getPath());

				if (compareResult == PATH_COMPARE_EMPTY) {
					break;
				} else if (excludeUnit.getPrivilege() != PathPrivilegeUnit.PRIVILEGE_INCLUDE) {
					if (compareResult == PATH_COMPARE_SUB) {
						// An exclude lying under the group's last attached exclude is already
						// covered and skipped; only that last exclude is checked.
						lastExcludeUnit = ppg.getLastExcludeUnit();
						if (lastExcludeUnit != null) {
							// 被上层路径覆盖的不处理
							if (_comparePath(excludeUnit.getPath(), lastExcludeUnit.getPath()) == PATH_COMPARE_EMPTY) {
								ppg.addExcludeUnit(excludeUnit);
							}
						} else {
							ppg.addExcludeUnit(excludeUnit);
						}
					}
				}
			}
		}

		return pp;
	}

	/**
	 * 对路径权限组成员进行format，方便组合
	 * @param unitList
	 *            List
	 */
	private void _formatPathPrivilegeUnitList(List<PathPrivilegeUnit> unitList) {
		logger.trace("初始化：" + unitList);

		// Sorting uses PathPrivilegeUnit's natural order, and the pass below compares each unit
		// only with the last kept one, so its result depends on that order.
		Collections.sort(unitList);

		logger.trace("排序后：" + unitList);

		PathPrivilegeUnit lastUnit = null;
		PathPrivilegeUnit unit = null;
		PathPrivilegeUnit unit2 = null;
		for (int i = 0; i < unitList.size(); i++) {
			unit = unitList.get(i);

			boolean doRemove = false;

			if (lastUnit != null) {
				// Example: .a(0) followed by .a.b(0) drops .a.b as covered, while .a(1) followed
				// by .a.b(0) keeps both, since the exclude cuts a hole in the include.
				int compareResult = _comparePath(unit.getPath(), lastUnit.getPath());
				// 1.去掉相等的路径
				// 2.当前路径是上次路径的子路径，直接删除之
				// 3.上述情况：(1)相同的权限，则删除 (2)不同权限，路径相等时删除当前
				if (unit.getPrivilege() == lastUnit.getPrivilege()) {
					// 权限相同
					if (compareResult == PATH_COMPARE_EQUAL || compareResult == PATH_COMPARE_SUB) {
						// 删除当前
						doRemove = true;
					}
				} else {
					// 权限不同
					if (compareResult == PATH_COMPARE_EQUAL) {
						// 删除当前
						doRemove = true;
					} else if (compareResult == PATH_COMPARE_EMPTY
							&& unit.getPrivilege() == PathPrivilegeUnit.PRIVILEGE_INCLUDE) {
						// 删除已被上级包含权限覆盖的包含节点
						for (int j = i - 1; j >= 0; j--) {
							// The nearest kept ancestor decides: an include drops it, an exclude
							// keeps it. Example: ".a"(1), ".a.b"(0), ".a.c"(1) drops ".a.c", and
							// ".a"(1), ".a.b"(0), ".a.b.c"(1), ".a.b.c.d"(0), ".a.b.e"(1) keeps
							// ".a.b.e".
							unit2 = unitList.get(j);
							if (_comparePath(unit.getPath(), unit2.getPath()) == PATH_COMPARE_SUB) {
								doRemove = unit2.getPrivilege() == PathPrivilegeUnit.PRIVILEGE_INCLUDE;
								break;
							}
						}
					}
				}

			}

			if (doRemove == true) {
				// Removing at i shifts the next unit into slot i, so i is stepped back to visit
				// it, and lastUnit stays on the last kept unit.
				unitList.remove(i);
				i--;
			} else {
				lastUnit = unit;
			}
		}

		logger.trace("排重后：" + unitList);
	}

	/**
	 * 比较两个路径关系
	 * @param path1
	 *            路径1
	 * @param path2
	 *            路径2
	 * @return int 0：路径1=路径2 1：路径1包含路径2 2：路径1是路径2的子节点 3：两路径没有包含关系
	 */
	private int _comparePath(String path1, String path2) {
		// Null paths are treated as the root "".
		if (path1 == null) {
			path1 = "";
		}
		if (path2 == null) {
			path2 = "";
		}

		if (path1.equals(path2)) {
			return PATH_COMPARE_EQUAL;
		}

		// Appending "." keeps sibling prefixes apart, so ".ab" is not under ".a"; with the root as
		// "", every path beginning with "." counts as under the root.
		if (path1.startsWith(path2 + ".")) {
			return PATH_COMPARE_SUB;
		}

		if (path2.startsWith(path1 + ".")) {
			return PATH_COMPARE_CONTAIN;
		}

		return PATH_COMPARE_EMPTY;
	}

	/**
	 * 对两个路径单元进行运算
	 * @param operation
	 *            int
	 * @param unit1
	 *            PathPrivilegeUnit
	 * @param unit2
	 *            PathPrivilegeUnit
	 * @return PathPrivilegeUnit
	 */
	private PathPrivilegeUnit _operateUnits(int operation, PathPrivilegeUnit unit1, PathPrivilegeUnit unit2) {
		// Each branch returns the set result as one unit: INCLUDE_ALL for everything, EXCLUDE_ALL
		// for nothing, or null when the result cannot be written as a single unit. Callers read
		// null by context, so these three outcomes must stay distinct.
		int compareResult = _comparePath(unit1.getPath(), unit2.getPath());
		int privilege1 = unit1.getPrivilege();
		int privilege2 = unit2.getPrivilege();

		if (compareResult == PATH_COMPARE_EQUAL) {
			// 两路径相同
			if (privilege1 == privilege2) {
				// 权限相同
				return unit1;
			} else {
				// 权限不相同
				if (operation == OPERATION_INTERSECTION) {
					return PathPrivilegeUnit.EXCLUDE_ALL;
				} else {
					return PathPrivilegeUnit.INCLUDE_ALL;
				}
			}
		} else if (compareResult == PATH_COMPARE_EMPTY) {
			// 两路径没有包含关系
			if (privilege1 == privilege2) {
				// 两路径权限相同
				if (privilege1 == PathPrivilegeUnit.PRIVILEGE_INCLUDE) {
					// Two disjoint subtrees share nothing, and their union needs two units, hence
					// null.
					if (operation == OPERATION_INTERSECTION) {
						return PathPrivilegeUnit.EXCLUDE_ALL;
					} else {
						return null;
					}
				} else {
					// The complements of two disjoint subtrees together cover everything, but
					// their intersection needs two units.
					if (operation == OPERATION_INTERSECTION) {
						return null;
					} else {
						return PathPrivilegeUnit.INCLUDE_ALL;
					}
				}
			} else {
				// 一个是inlude，返回另一个
				if (operation == OPERATION_INTERSECTION) {
					// The include's subtree lies wholly inside the exclude's complement, so
					// intersection keeps the include and union keeps the exclude.
					return (privilege1 == PathPrivilegeUnit.PRIVILEGE_INCLUDE) ? unit1 : unit2;
				} else {
					return (privilege1 == PathPrivilegeUnit.PRIVILEGE_INCLUDE) ? unit2 : unit1;
				}
			}
		} else {
			// After the swap unit1 is the ancestor and unit2 the descendant; CONTAIN already has
			// that order.
			if (compareResult == PATH_COMPARE_SUB) {
				// 交换，使unit1为上级路径
				PathPrivilegeUnit tempUnit = unit1;
				unit1 = unit2;
				unit2 = tempUnit;
				privilege1 = unit1.getPrivilege();
				privilege2 = unit2.getPrivilege();
			}

			if (privilege1 == privilege2) {
				if (privilege1 == PathPrivilegeUnit.PRIVILEGE_INCLUDE) {
					// For nested subtrees the intersection is the deeper one and the union the
					// higher one; for nested complements it is the reverse.
					if (operation == OPERATION_INTERSECTION) {
						return unit2;
					} else {
						return unit1; // uint1包含unit2
					}
				} else {
					if (operation == OPERATION_INTERSECTION) {
						return unit1;
					} else {
						return unit2;
					}
				}
			} else {
				if (operation == OPERATION_INTERSECTION) {
					// Ancestor include with descendant exclude: the intersection is the ancestor
					// with a hole, two units, so null, unless the ancestor is the root, where only
					// the exclude remains.
					if (privilege1 == PathPrivilegeUnit.PRIVILEGE_INCLUDE) {
						// 要判断是不是根目录
						if ("".equals(unit1.getPath())) {
							return unit2;
						}
						return null;
					} else {
						// Ancestor exclude with descendant include: the two sets do not overlap.
						return PathPrivilegeUnit.EXCLUDE_ALL;
					}
				} else {
					// An ancestor include joined with a descendant exclude covers everything; an
					// ancestor exclude joined with a descendant include needs two units unless the
					// ancestor is the root, whose complement is empty.
					if (privilege1 == PathPrivilegeUnit.PRIVILEGE_INCLUDE) {
						return PathPrivilegeUnit.INCLUDE_ALL;
					} else {
						// 要判断是不是根目录
						if ("".equals(unit1.getPath())) {
							return unit2;
						}
						return null;
					}
				}
			}
		}
	}

	/**
	 * 对两个PathPrivilegeUnit列表进行并运算
	 * @param excludeUnitList1
	 *            List
	 * @param excludeUnitList2
	 *            List
	 * @return List
	 */
	private List<PathPrivilegeUnit> _unionExcludeLists(List<PathPrivilegeUnit> excludeUnitList1,
			List<PathPrivilegeUnit> excludeUnitList2) {
		List<PathPrivilegeUnit> unionList = new ArrayList<PathPrivilegeUnit>();

		// The merged group cuts out only what both groups cut out, and pairwise unions of exclude
		// units give exactly those shared subtrees: nested pairs yield the deeper one, disjoint
		// pairs yield INCLUDE_ALL and are dropped. If either list is empty, nothing is cut out of
		// both.
		if (excludeUnitList1.size() <= 0 || excludeUnitList2.size() <= 0) {
			return unionList;// 空集
		}

		PathPrivilegeUnit opUnit = null;

		for (int i = 0; i < excludeUnitList1.size(); i++) {
			for (int j = 0; j < excludeUnitList2.size(); j++) {
				opUnit = _operateUnits(OPERATION_UNION, excludeUnitList1.get(i), excludeUnitList2.get(j));

				if (opUnit != null && opUnit != PathPrivilegeUnit.INCLUDE_ALL) {
					unionList.add(opUnit);
				}
			}
		}

		return unionList;
	}

	/**
	 * 将包含路径的权限，与不继承路径的权限树进行并运算
	 * @param includeUnit
	 *            包含权限
	 * @param excludeUnitList
	 *            不继承权限集合
	 * @return 并后的不继承集合
	 */
	private List<PathPrivilegeUnit> _unionIncludeUnitAndExcludeList(PathPrivilegeUnit includeUnit,
			List<PathPrivilegeUnit> excludeUnitList) {
		List<PathPrivilegeUnit> unionList = new ArrayList<PathPrivilegeUnit>();

		if (excludeUnitList.size() == 0) {
			return unionList;// 没有冲突，相当于单独继承
		}

		PathPrivilegeUnit opUnit = null;

		// An exclude of the wider group at or below the narrower group's include is covered by it
		// and dropped as INCLUDE_ALL; an unrelated exclude stays.
		for (int i = 0; i < excludeUnitList.size(); i++) {
			// Null means group2's include lies under one of group1's excludes, so the groups
			// cannot merge.
			opUnit = _operateUnits(OPERATION_UNION, includeUnit, excludeUnitList.get(i));
			if (opUnit == null) {
				return null;// 包含权限将被全部覆盖掉
			}
			if (opUnit != PathPrivilegeUnit.INCLUDE_ALL) {
				unionList.add(opUnit);
			}
		}

		return unionList;
	}

	/**
	 * 对路径权限组合进行并运算，group1-》group2，group1作为结果输出
	 * @param group1
	 *            PathPrivilegeGroup
	 * @param group2
	 *            PathPrivilegeGroup
	 * @return 若group1的路径包含group2的路径，则可以合并，返回true；否则不能合并，返回false
	 */
	private boolean _unionPathPrivilegeGroup(PathPrivilegeGroup group1, PathPrivilegeGroup group2) {
		// Merging is possible only when group2's include equals or lies under group1's; the result
		// is written into group1, and group2 is left for the caller to remove.
		String path1 = group1.getIncludeUnit().getPath();
		String path2 = group2.getIncludeUnit().getPath();

		// 两个到底是什么关系
		int compareResult = _comparePath(path2, path1);

		// 1. 两组权限，不能合并
		if (compareResult != PATH_COMPARE_SUB && compareResult != PATH_COMPARE_EQUAL) {
			return false;
		}

		List<PathPrivilegeUnit> unionIncludeUnitAndExcludeList = null;

		// 2. 合并被包含组的并相同继承项和不继承项
		if (compareResult == PATH_COMPARE_SUB) {
			unionIncludeUnitAndExcludeList = _unionIncludeUnitAndExcludeList(group2.getIncludeUnit(), group1
					.getExcludeUnitList());
			if (unionIncludeUnitAndExcludeList == null) {
				return false;// 不能合并
			}
		}

		// Example: group1 .a minus [.a.b] and group2 .a.b minus [.a.b.c]: the step above drops
		// .a.b as covered by group2, this step yields .a.b.c, so group1 becomes .a minus [.a.b.c].
		List<PathPrivilegeUnit> unionExcludeList = _unionExcludeLists(group1.getExcludeUnitList(),
				group2.getExcludeUnitList());

		if (unionIncludeUnitAndExcludeList != null) {
			unionExcludeList.addAll(unionIncludeUnitAndExcludeList);
		}

		// 合并好之后，重新进行格式化，去冗余
		_formatPathPrivilegeUnitList(unionExcludeList);

		// 返回结果
		group1.setExcludeUnitList(unionExcludeList);

		return true;// 合并成功
	}

	/**
	 * 路径权限的格式化
	 * @param pathPrivilege
	 *            PathPrivilege
	 */
	private void _formatPathPrivilege(PathPrivilege pathPrivilege) {
		// 排序
		List<PathPrivilegeGroup> groupList = pathPrivilege.getGroupList();
		// Sorts and shrinks the object's own group list in place.
		Collections.sort(groupList);

		PathPrivilegeGroup ppg0 = null;
		PathPrivilegeGroup ppg1 = null;
		int lastSize = -1;

		// 两两组合
		while (groupList.size() > 1) {
			// lastSize holds the size from the previous pass, so a pass that merges nothing ends the
			// loop.
			if (groupList.size() == lastSize) {
				break;
			}

			lastSize = groupList.size();

			// Each group i is tried against earlier groups, nearest first; on a merge it is
			// removed and i is stepped back so the following group is not skipped. One merge can
			// enable others, hence the outer loop.
			for (int i = 1; i < groupList.size(); i++) {
				for (int j = i - 1; j >= 0; j--) {
					ppg0 = groupList.get(j);
					ppg1 = groupList.get(i);

					// 若被包含权限组i可以合并到权限组j中
					if (_unionPathPrivilegeGroup(ppg0, ppg1)) {
						logger.debug("移除" + groupList.get(i));
						groupList.remove(i);// 被合并者删除
						i--;
						break;
					}
				}
			}
		}
	}

	/**
	 * 对路径权限进行并运算
	 * @param pathPrivilege1
	 *            PathPrivilege
	 * @param pathPrivilege2
	 *            PathPrivilege
	 * @return PathPrivilege
	 */
	private PathPrivilege _unionPathPrivilege(PathPrivilege pathPrivilege1, PathPrivilege pathPrivilege2) {
		// Different or null user ids give null; otherwise pathPrivilege1 is changed in place and
		// returned.
		if (pathPrivilege1.getUserId() == null || !pathPrivilege1.getUserId().equals(pathPrivilege2.getUserId())) {
			return null;
		}

		PathPrivilege result = pathPrivilege1;

		result.getGroupList().addAll(pathPrivilege2.getGroupList());// 组合
		_formatPathPrivilege(result);// 格式化

		return result;
	}

	/**
	 * 对PathPrivilegeGroup进行交运算
	 * @param ppg1
	 *            PathPrivilegeGroup
	 * @param ppg2
	 *            PathPrivilegeGroup
	 * @return PathPrivilegeGroup
	 */
	private PathPrivilegeGroup _intersectPathPrivilegeGroup(PathPrivilegeGroup ppg1, PathPrivilegeGroup ppg2) {
		// Both arguments are includes, so this is the deeper path when nested, the shared path
		// when equal, or EXCLUDE_ALL when disjoint; it is never null.
		PathPrivilegeUnit unit = _operateUnits(OPERATION_INTERSECTION, ppg1.getIncludeUnit(), ppg2.getIncludeUnit());// 求出继承权限

		// 交集为空，返回null
		if (unit == PathPrivilegeUnit.EXCLUDE_ALL) {
			return null;
		}

		// 以继承权限初始化不继承列表
		PathPrivilegeGroup result = new PathPrivilegeGroup();
		result.setIncludeUnit(unit);

		List<PathPrivilegeUnit> el1 = ppg1.getExcludeUnitList();
		List<PathPrivilegeUnit> el2 = ppg2.getExcludeUnitList();

		// 不继承均为空，直接返回结果
		if (el1.size() == 0 && el2.size() == 0) {
			return result;
		}

		// 拷贝不继承权限列表
		List<PathPrivilegeUnit> excludeList = new ArrayList<PathPrivilegeUnit>();

		// A path must pass both groups, so both exclude lists apply; a single non-empty list is
		// copied without re-formatting.
		if (el1.size() == 0) {
			excludeList.addAll(el2);
		} else if (el2.size() == 0) {
			excludeList.addAll(el1);
		} else {
			excludeList.addAll(el1);
			excludeList.addAll(el2);

			// 合并后重新排序
			_formatPathPrivilegeUnitList(excludeList);
		}

		PathPrivilegeUnit unit2 = null;

		// 从合并后的列表中依顺序删除无效项，此过程遍历顺序不能改变
		for (int i = 0; i < excludeList.size(); i++) {
			unit2 = excludeList.get(i);
			unit2 = _operateUnits(OPERATION_INTERSECTION, unit, unit2);
			if (unit2 == PathPrivilegeUnit.EXCLUDE_ALL) {
				return null; // 出现无效项，则没有交集
			}
			if (unit2 != null && unit2.getPrivilege() == PathPrivilegeUnit.PRIVILEGE_INCLUDE) {
				excludeList.remove(i);
				i--;
			}
		}

		result.setExcludeUnitList(excludeList);

		return result;
	}

	/**
	 * 求两个路径权限对象的交集
	 * <p>
	 * 两两求权限组的交集，空交集不放入结果；最终结果为各交集的并集，之后化简结果。
	 * </p>
	 * @param pp1
	 *            PathPrivilege
	 * @param pp2
	 *            PathPrivilege
	 * @return PathPrivilege 交集结果
	 */
	private PathPrivilege _intersectPathPrivilege(PathPrivilege pp1, PathPrivilege pp2) {
		// 交集运算互为交换律，从逻辑上考虑，一定要求两对象用户必须一致，否则认定没有交集
		if (pp1.getUserId() == null || !pp1.getUserId().equals(pp2.getUserId())) {
			return null;
		}

		List<PathPrivilegeGroup> gList1 = pp1.getGroupList();
		List<PathPrivilegeGroup> gList2 = pp2.getGroupList();

		// A side without groups grants nothing.
		if (gList1.size() == 0 || gList2.size() == 0) {
			return null; // 没有交集
		}

		PathPrivilegeGroup ppg = null;

		List<PathPrivilegeGroup> result = new ArrayList<PathPrivilegeGroup>();

		for (int i = 0; i < gList1.size(); i++) {
			for (int j = 0; j < gList2.size(); j++) {
				ppg = _intersectPathPrivilegeGroup(gList1.get(i), gList2.get(j));
				if (ppg != null)
					result.add(ppg);
			}
		}

		PathPrivilege pp = new PathPrivilege();

		pp.setUserId(pp1.getUserId());
		pp.setGroupList(result);

		_formatPathPrivilege(pp);

		return pp;
	}

	/**
	 * 只接受安全事件。
	 */
	public boolean accepts(EventObject event) {
		return (event instanceof SecurityEventObject);
	}

	/**
	 * 获取监听器的唯一标识，直接使用类名。
	 */
	public String getId() {
		return getClass().getName();
	}

	/**
	 * 用户权限变更缓存更新
	 * a) 权限修改或删除：从Map中删除拥有该权限的用户缓存；
	 * b) 授权关系变更：从Map中删除指定用户的缓存。
	 */
	public void onEvent(EventObject event) {
		// Other event types are ignored, and any exception, such as a ClassCastException when the
		// message is not of the expected type, is logged and not rethrown.
		try {
			// 获取事件对象（包含事件类型）
			SecurityEventObject uEvent = (SecurityEventObject) event;

			int eventType = uEvent.getType();
			// 修改(4)或删除(5)权限
			if (4 == eventType || 5 == eventType) {
				PrivilegeInfo privilege = (PrivilegeInfo) uEvent.getMessage();
				logger.debug("处理权限" + (4 == eventType ? "修改" : "删除") + "事件，权限ID："
						+ privilege.getId());
				// A privilege can belong to many users, so every cached entry whose id set holds
				// it is evicted; the next lookup rebuilds it.
				_clearCacheByPrivilegeId(privilege.getId());
			} else if (6 == eventType || 7 == eventType) {
				// 授权(6)或移除授权(7)
				AuthorizationInfo authorization = (AuthorizationInfo) uEvent.getMessage();
				logger.debug("处理用户" + (6 == eventType ? "授权" : "移除授权")
						+ "事件，" + " 用户ID：" + authorization.getUserId() + "，角色ID：" + authorization.getRoleId()
						+ "，授权ID：" + authorization.getId());
				// An authorization change affects only this user, so only that entry is evicted.
				_clearCacheByUserId(authorization.getUserId());
			}
		} catch (Exception e) {
			logger.error("事件处理失败：" + e.getMessage(), e);
		}
	}

	/**
	 * 清除对应用户缓存
	 * @param userId
	 */
	private void _clearCacheByUserId(String userId) {
		if (userId == null || userId.length() == 0)
			return;

		wlock.lock();
		try {
			privilegeMap.remove(userId);
		} finally {
			wlock.unlock();
		}
	}

	/**
	 * 清除包含privilegeId的用户缓存
	 * @param privilegeId
	 */
	private void _clearCacheByPrivilegeId(String privilegeId) {
		if (privilegeId == null || privilegeId.length() == 0)
			return;

		wlock.lock();
		try {
			PathPrivilege pp;
			for (Iterator<PathPrivilege> iter = privilegeMap.values().iterator(); iter.hasNext();) {
				pp = iter.next();
				// Removing through the iterator avoids ConcurrentModificationException while
				// walking the values; the write lock keeps lookups out meanwhile.
				if (pp.getPrivilegeIdSet().contains(privilegeId)) {
					logger.debug("移除缓存：" + pp.getUserId());
					iter.remove();
				}
			}
		} finally {
			wlock.unlock();
		}
	}

	/**
	 * 单元测试主函数。
	 * @param args
	 *            String[]
	 */
	public static void main(String[] args) {
		// The three-argument generatePathPrivilege does not use the security manager, so this runs
		// without one; "/" formats to the root, giving one group with INCLUDE_ALL.
		AlarmPrivilegeManagerImpl userPpm = new AlarmPrivilegeManagerImpl();

		String userId = "testuser";

		String[] include = null;
		String[] exclude = null;

		include = new String[] { "/" };
		exclude = new String[] {};

		PathPrivilege pp1 = userPpm.generatePathPrivilege(userId, include, exclude);

		System.out.println(pp1 + "\n");
	}

	/**
	 * Required before any lookup that misses the cache, since generatePathPrivilege(String) calls
	 * it.
	 */
	public void setSecurityManager(com.ai.toptea.sysm.auc.SecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	/**
	 * 设置事件中心。
	 * @param eventCenter
	 *            TopicEventCenter
	 */
	public void setEventCenter(TopicEventCenter eventCenter) {
		this.eventCenter = eventCenter;
	}
}

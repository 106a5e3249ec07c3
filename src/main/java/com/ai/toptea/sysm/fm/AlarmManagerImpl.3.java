package com.ai.toptea.sysm.fm;

import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.event.TopicEventCenter;
import com.ai.toptea.sysm.util.BeanUtil;
import com.ai.toptea.sysm.util.Callback;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;
import org.apache.commons.logging.Log;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class AlarmManagerImpl extends HibernateDaoSupport implements
        AlarmManager, Listener {
    protected String modeName;
    protected DataSource source;
    protected ConfigManager manager;
    private TopicEventCenter eventCenter;
    protected Log logger;

    private String _getMostate(AlarmInfo info) {
        try {
            return this.manager.findMoById(info.getMoId()).getState();
        } catch (Exception e) {
            return null;
        }
    }

    public void setManager(ConfigManager manager) {
        this.manager = manager;
    }

    public void setSource(DataSource source) {
        this.source = source;
    }

    @Override
    public DataSource getSource() {
        return this.source;
    }

    public void setEventCenter(TopicEventCenter eventCenter) {
        this.eventCenter = eventCenter;
    }

    // 1004 / 1007: ResultSet.TYPE_SCROLL_INSENSITIVE / ResultSet.CONCUR_READ_ONLY
    @Override
    public long countAlarm(AlarmFilterInfo alarmFilter) {
        Connection con = null;
        PreparedStatement statement = null;
        try {
            con = this.source.getConnection();
            String customTable = alarmFilter.getCustomTable();

            if ((customTable != null) && (customTable.length() > 0))
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT COUNT(*)  FROM " + customTable + " A ",
                        " ORDER BY ALARM_LASTOCCURTIME DESC",
                        1004, 1007);
            else if (alarmFilter.getType() == 1)
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT COUNT(*)  FROM " + _getIgnoreAlarmTable() + " A ",
                        " ORDER BY ALARM_LASTOCCURTIME DESC",
                        1004, 1007);
            else if (alarmFilter.getType() == 2) {
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT COUNT(*)  FROM " + _getUniteAlarmTable() + " A ",
                        " ORDER BY ALARM_LASTOCCURTIME DESC",
                        1004, 1007);
            } else if (alarmFilter.getState().intValue() == 0)
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT COUNT(*)  FROM " + _getActiveAlarmTable() + " A ",
                        " ORDER BY ALARM_LASTOCCURTIME DESC",
                        1004, 1007);
            else if (alarmFilter.getState().intValue() == 1)
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT COUNT(*)  FROM " + _getHistoryAlarmTable() + " A ",
                        " ORDER BY ALARM_LASTOCCURTIME DESC",
                        1004, 1007);
            else {
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT COUNT(*)  FROM " + _getNormalAlarmTable() + " A ",
                        " ORDER BY ALARM_LASTOCCURTIME DESC",
                        1004, 1007);
            }

            ResultSet rs = statement.executeQuery();
            if (rs.next())
                return rs.getLong(1);
        } catch (Exception ex) {
            this.logger.error("查询" + this.modeName + "条数失败", ex);
            return 0L;
        } finally {
            BeanUtil.closeResource(statement, con);
        }
        return 0L;
    }

    @Override
    public AlarmInfo[] fecthAlarm(AlarmFilterInfo alarmFilter) {
        final List list = new ArrayList(100);
        fecthAlarm(alarmFilter, new Callback() {
            @Override
            public Object call(Object arg) {
                list.add(arg);
                return null;
            }
        });
        AlarmInfo[] result = new AlarmInfo[list.size()];
        list.toArray(result);
        return result;
    }

    @Override
    public void fecthAlarm(AlarmFilterInfo alarmFilter, Callback callback) {
        Connection con = null;
        PreparedStatement statement = null;
        try {
            con = this.source.getConnection();
            String customTable = alarmFilter.getCustomTable();

            String orderBy = null;
            if ((alarmFilter.getOrderBy() != null) && (!""
                    .equals(alarmFilter.getOrderBy())))
                orderBy = alarmFilter.getOrderBy();
            else {
                orderBy = "ALARM_LASTOCCURTIME DESC, ALARM_ID DESC";
            }

            String orderSql = " ORDER BY " + orderBy;

            if ((customTable != null) && (customTable.length() > 0))
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT * FROM " + customTable + " A ", orderSql,
                        1004, 1007, true);
            else if (alarmFilter.getType() == 1)
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT * FROM " + _getIgnoreAlarmTable() + " A ", orderSql,
                        1004, 1007, true);
            else if (alarmFilter.getType() == 3) {
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT * FROM " + _getTestAlarmTable() + " A ", orderSql,
                        1004, 1007, true);
            }
            else if (alarmFilter.getType() == 2) {
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT * FROM " + _getUniteAlarmTable() + " A ", orderSql,
                        1004, 1007, true);
            }
            else if (alarmFilter.getState().intValue() == 0) {
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT * FROM " + _getActiveAlarmTable() + " A ", orderSql,
                        1004, 1007, true);
            }
            else if (alarmFilter.getState().intValue() == 1) {
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT * FROM " + _getHistoryAlarmTable() + " A ", orderSql,
                        1004, 1007, true);
            }
            else {
                statement = buildFilterStatement(con, alarmFilter, 1,
                        "SELECT * FROM " + _getNormalAlarmTable() + " A ", orderSql,
                        1004, 1007, true);
            }

            statement.setFetchSize(100);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                AlarmInfo alarm = setAlarmInfoFromResultSet(rs, alarmFilter.getType(), alarmFilter.getState());
                callback.call(alarm);
            }
        } catch (Exception ex) {
            this.logger.error("查询" + this.modeName + "失败:" + ex.getMessage(), ex);
        } finally {
            BeanUtil.closeResource(statement, con);
        }
    }

    @Override
    public PreparedStatement buildFilterStatement(Connection con,
                                                  AlarmFilterInfo alarmFilter, int beginIndex, String columnNames,
                                                  String orderSql, int resultSetType, int resultSetConcurrency)
            throws Exception {
        return buildFilterStatement(con, alarmFilter, beginIndex,
                columnNames, orderSql, resultSetType, resultSetConcurrency,
                false, null);
    }

    @Override
    public PreparedStatement buildFilterStatement(Connection con,
                                                  AlarmFilterInfo alarmFilter, int beginIndex, String columnNames,
                                                  String orderSql, int resultSetType, int resultSetConcurrency,
                                                  boolean queryAllCustomProperty) throws Exception {
        return buildFilterStatement(con, alarmFilter, beginIndex,
                columnNames, orderSql, resultSetType, resultSetConcurrency,
                queryAllCustomProperty, null);
    }

    @Override
    public PreparedStatement buildFilterUnionStatement(Connection con,
                                                       AlarmFilterInfo alarmFilter, int beginIndex, String columnNames,
                                                       String orderSql, String columnNames2, String orderSql2, int resultSetType,
                                                       int resultSetConcurrency, boolean queryAllCustomProperty, List<InsertStatementAction> appendActions)
            throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public PreparedStatement buildFilterStatementReport(Connection con,
                                                        AlarmFilterInfo alarmFilter, int beginIndex, String columnNames,
                                                        String orderSql, int resultSetType, int resultSetConcurrency,
                                                        boolean queryAllCustomProperty, List<InsertStatementAction> appendActions)
            throws Exception {
        throw new UnsupportedOperationException();
    }

    public static abstract interface InsertStatementAction {
        public abstract void insert(PreparedStatement paramPreparedStatement,
                                    int paramInt)
                throws SQLException;
    }
}

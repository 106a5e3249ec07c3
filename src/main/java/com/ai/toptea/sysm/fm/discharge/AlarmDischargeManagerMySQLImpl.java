/*
 * Runs alarm discharge as a single MySQL stored-procedure call, overriding the inherited
 * implementation. The procedure is chosen by the inherited mode. Every filter field is bound to a
 * fixed position, as SQL NULL when unset, and a fresh UUID is passed in as a run id. After
 * execution, the count out-parameter decides whether sendDischargeEvent fires with that id. SQL
 * failures are logged and rethrown as BaseException, and the statement and connection are closed
 * in every case.
 */
package com.ai.toptea.sysm.fm.discharge;

import com.ai.toptea.sysm.exception.BaseException;
import com.ai.toptea.sysm.fm.AlarmFilterInfo;
import com.ai.toptea.sysm.fm.AlarmInfo;
import com.ai.toptea.sysm.util.BeanUtil;
import com.ai.toptea.sysm.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * 
 * <pre>
 * 本类功能描述告警自动清除实现类，mysql数据库的实现
 * </pre>
 */

public class AlarmDischargeManagerMySQLImpl extends AlarmDischargeManagerImpl
{

    @Override
    public void dischargeAlarm(AlarmFilterInfo filter, String dischargeUser, String dischargeMethod,
            boolean includeAttach)
    {
        Connection connection = null;
        CallableStatement cs = null;
        // Stays empty unless the call reports discharged records.
        String sid = "";
        try
        {
            connection = dataSource.getConnection();
            // MODE_ALARM selects the alarm procedure, and any other mode selects the forecast one.
            // Both take 25 positional parameters, so adding a field means changing the placeholder
            // count and every later index.
            String sql = "{call " + (mode == AlarmInfo.MODE_ALARM ? "P_SYSM_DISCHARGE_ALARMS_MAIN" : "P_SYSM_DISCHARGE_FCTS_MAIN")
                    + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";

            cs = connection.prepareCall(sql);
            // Each optional field is bound either to its value or to SQL NULL, because every
            // placeholder must be bound before execute().
            if ((filter.getSource() != null))
            {
                cs.setString(1, filter.getSource());
            }
            else
            {
                cs.setNull(1, Types.VARCHAR);
            }
            if ((filter.getCode() != null))
            {
                cs.setString(2, filter.getCode());
            }
            else
            {
                cs.setNull(2, Types.VARCHAR);
            }
            // A time of 0 means unset and is sent as NULL, so the epoch instant itself cannot
            // serve as a bound.
            if ((filter.getStartTime() != 0))
            {
                cs.setTimestamp(3, new Timestamp(filter.getStartTime()));
            }
            else
            {
                cs.setNull(3, Types.DATE);
            }
            if ((filter.getEndTime() != 0))
            {
                cs.setTimestamp(4, new Timestamp(filter.getEndTime()));
            }
            else
            {
                cs.setNull(4, Types.DATE);
            }
            // The single grade goes as a number in position 5, while a grade list goes as one
            // string in position 8. Both may be sent together.
            if ((filter.getGrade() != null))
            {
                cs.setInt(5, filter.getGrade().intValue());
            }
            else
            {
                cs.setNull(5, Types.NUMERIC);
            }
            if ((filter.getAlarmContent() != null))
            {
                cs.setString(6, filter.getAlarmContent());
            }
            else
            {
                cs.setNull(6, Types.VARCHAR);
            }
            if ((filter.getWorkId() != null))
            {
                cs.setString(7, filter.getWorkId());
            }
            else
            {
                cs.setNull(7, Types.VARCHAR);
            }
            // Empty arrays are treated like null. Non-empty ones are flattened to one string by
            // the inherited toSQLString.
            if ((filter.getGrades() != null) && (filter.getGrades().length != 0))
            {
                cs.setString(8, toSQLString(filter.getGrades()));
            }
            else
            {
                cs.setNull(8, Types.VARCHAR);
            }
            if ((filter.getMoIds() != null) && (filter.getMoIds().length != 0))
            {
                cs.setString(9, toSQLString(filter.getMoIds()));
            }
            else
            {
                cs.setNull(9, Types.VARCHAR);
            }
            if ((filter.getPaths() != null) && (filter.getPaths().length != 0))
            {
                cs.setString(10, toSQLString(filter.getPaths()));
            }
            else
            {
                cs.setNull(10, Types.VARCHAR);
            }
            if ((filter.getCaseIds() != null) && (filter.getCaseIds().length != 0))
            {
                cs.setString(11, toSQLString(filter.getCaseIds()));
            }
            else
            {
                cs.setNull(11, Types.VARCHAR);
            }
            if ((filter.getAlarmIds() != null) && (filter.getAlarmIds().length != 0))
            {
                cs.setString(12, toSQLString(filter.getAlarmIds()));
            }
            else
            {
                cs.setNull(12, Types.VARCHAR);
            }
            if ((dischargeUser != null))
            {
                cs.setString(13, dischargeUser);
            }
            else
            {
                cs.setNull(13, Types.VARCHAR);
            }
            if ((dischargeMethod != null))
            {
                cs.setString(14, dischargeMethod);
            }
            else
            {
                cs.setNull(14, Types.VARCHAR);
            }
            // The procedure takes the attach flag as 1 or 0 rather than as a boolean.
            cs.setInt(15, (includeAttach ? 1 : 0));
            if ((filter.getAckStatusArray() != null) && (filter.getAckStatusArray().length != 0))
            {
                cs.setString(16, toSQLString(filter.getAckStatusArray()));
            }
            else
            {
                cs.setNull(16, Types.VARCHAR);
            }
            // A positive last-N setting takes precedence: with an interval of 3,600,000 ms the
            // bound is one hour before the call. Otherwise the fixed time is used, and if that is
            // unset, NULL. The same order holds for positions 18 to 20.
            if (filter.getFirstOccurTimeBeginLastN() > 0)
            {
                cs.setTimestamp(17, new Timestamp(System.currentTimeMillis()
                        - filter.getFirstOccurTimeBeginInterval()));
            }
            else if ((filter.getFirstOccurTimeBegin() != 0))
            {
                cs.setTimestamp(17, new Timestamp(filter.getFirstOccurTimeBegin()));
            }
            else
            {
                cs.setNull(17, Types.DATE);
            }
            if (filter.getFirstOccurTimeEndLastN() > 0)
            {
                cs.setTimestamp(18, new Timestamp(System.currentTimeMillis()
                        - filter.getFirstOccurTimeEndInterval()));
            }
            else if ((filter.getFirstOccurTimeEnd() != 0))
            {
                cs.setTimestamp(18, new Timestamp(filter.getFirstOccurTimeEnd()));
            }
            else
            {
                cs.setNull(18, Types.DATE);
            }
            if (filter.getLastOccurTimeBeginLastN() > 0)
            {
                cs.setTimestamp(19, new Timestamp(System.currentTimeMillis()
                        - filter.getLastOccurTimeBeginInterval()));
            }
            else if ((filter.getLastOccurTimeBegin() != 0))
            {
                cs.setTimestamp(19, new Timestamp(filter.getLastOccurTimeBegin()));
            }
            else
            {
                cs.setNull(19, Types.DATE);
            }
            if (filter.getLastOccurTimeEndLastN() > 0)
            {
                cs.setTimestamp(20, new Timestamp(System.currentTimeMillis()
                        - filter.getLastOccurTimeEndInterval()));
            }
            else if ((filter.getLastOccurTimeEnd() != 0))
            {
                cs.setTimestamp(20, new Timestamp(filter.getLastOccurTimeEnd()));
            }
            else
            {
                cs.setNull(20, Types.DATE);
            }
            // The filter's int flag is passed through as is, with no mapping here.
            cs.setInt(21, filter.isIncludeFwdAlarm());
            if (filter.getWorkStatus() != null && filter.getWorkStatus().length != 0)
                cs.setString(22, toSQLString(filter.getWorkStatus()));
            else
                cs.setNull(22, Types.VARCHAR);
            // Position 23 returns the number of discharged records, which is read after execute().
            cs.registerOutParameter(23, Types.NUMERIC);
            // The UUID goes in at position 24 and is reused as the event id below, tying the event
            // to this call.
            String uuid = StringUtil.createUUID();
            cs.setString(24, uuid);
            cs.registerOutParameter(25, Types.NUMERIC);

            cs.execute();// 实际的调用过程，这里会耗费一些时间

            int result = cs.getInt(23);
            // The event is sent only for a non-zero count, so a run that clears nothing produces
            // no event.
            if (result != 0)
            {
                sid = uuid;
                sid = sid == null ? "" : sid;
                sendDischargeEvent(dischargeUser, dischargeMethod, sid);
            }
            // The count is logged even when it is zero.
            logger.debug("共清除" + modeName + " " + result + "条");
        }
        catch (SQLException e)
        {
            logger.error("清除" + modeName + "失败", e);
            throw new BaseException("清除" + modeName + "失败", e);
        }
        finally
        {
            // Runs after both success and failure, so a failed call does not leave the connection
            // open.
            BeanUtil.closeResource(cs, connection);
        }
    }

}

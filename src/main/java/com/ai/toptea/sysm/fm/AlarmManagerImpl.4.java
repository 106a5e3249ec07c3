package com.ai.toptea.sysm.fm;

import com.ai.toptea.sysm.auc.UserManager;
import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.filter.AttrCondition;
import com.ai.toptea.sysm.cm.privilege.MoPrivilegeControl;
import com.ai.toptea.sysm.cm.responsible.ResponsibleManager;
import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.fm.extend.AlarmExtendManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class AlarmManagerImpl extends HibernateDaoSupport implements AlarmManager, Listener {
    protected ConfigManager manager;
    protected Log logger;
    protected MoPrivilegeControl moPrivilegeControl;
    protected UserManager userManager;
    protected AlarmExtendManager alarmExtendManager;
    protected ResponsibleManager responsibleManager;

    public interface InsertStatementAction {
        public void insert(PreparedStatement pstmt, int index) throws SQLException;
    }

    @Override
    public PreparedStatement buildFilterStatement(final Connection con,
            final AlarmFilterInfo alarmFilter, int i, String fromClause,
            String postfixSql, int resultSetType, int resultSetConcurrency,
            boolean hasPage, List<InsertStatementAction> actions) throws Exception {
        StringBuffer andClause = new StringBuffer();
        PreparedStatement pstmt = null;
        StringBuilder sql = null;
        if (actions == null) {
            actions = new ArrayList<InsertStatementAction>(2);
        }

        //判断fromClause是否已包含from子句，如未包含，则自动加入
        if (fromClause.indexOf(" FROM ") == -1 && fromClause.indexOf(" from ") == -1) {
            String customTable = alarmFilter.getCustomTable();
            if (customTable != null && customTable.length() > 0) {
                //有自定义表的话直接读取自定义表
                fromClause += " FROM " + customTable + " A ";
            } else if (alarmFilter.getType() == 1) {
                //忽略告警
                fromClause += " FROM " + _getIgnoreAlarmTable() + " A ";
            } else if (alarmFilter.getType() == 3) {
                //测试告警
                fromClause += " FROM " + _getTestAlarmTable() + " A ";
            } else if (alarmFilter.getType() == 2) {
                //集合
                fromClause += " FROM " + _getUniteAlarmTable() + " A ";
            } else {
                //判断是从告警表还是历史表读取
                if (alarmFilter.getState() == 0) {
                    fromClause += " FROM " + _getActiveAlarmTable() + " A ";
                } else if (alarmFilter.getState() == 1) {
                    fromClause += " FROM " + _getHistoryAlarmTable() + " A ";
                } else {
                    fromClause += " FROM " + _getNormalAlarmTable() + " A ";
                }
            }
        }

        if (alarmFilter.getStartTime() != 0) {
            //起始时间
            appendAnd(andClause, " ALARM_LASTOCCURTIME >=? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(alarmFilter.getStartTime()));
                }

            });
        }
        if (alarmFilter.getEndTime() != 0) {
            //结束时间
            appendAnd(andClause, " ALARM_FIRSTOCCURTIME <=? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(alarmFilter.getEndTime()));
                }

            });
        }
        if (alarmFilter.getFirstAckTimeBegin() > 0) {
            appendAnd(andClause, " FIRST_ACK_TIME >=? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(alarmFilter.getFirstAckTimeBegin()));
                }

            });
        }
        if (alarmFilter.getFirstAckTimeEnd() > 0) {
            appendAnd(andClause, " FIRST_ACK_TIME <? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(alarmFilter.getFirstAckTimeEnd()));
                }

            });
        }
        if (alarmFilter.getFirstOccurTimeBegin() > 0) {
            //首次发生起始时间
            appendAnd(andClause, " ALARM_FIRSTOCCURTIME >=? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(alarmFilter.getFirstOccurTimeBegin()));
                }

            });
        }
        if (alarmFilter.getFirstOccurTimeEnd() > 0) {
            //首次发生结束时间
            appendAnd(andClause, " ALARM_FIRSTOCCURTIME <? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(alarmFilter.getFirstOccurTimeEnd()));
                }

            });
        }
        if (alarmFilter.getLastOccurTimeBegin() > 0) {
            //最后发生起始时间
            appendAnd(andClause, " ALARM_LASTOCCURTIME >=? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(alarmFilter.getLastOccurTimeBegin()));
                }

            });
        }
        if (alarmFilter.getLastOccurTimeEnd() > 0) {
            //最后发生结束时间
            appendAnd(andClause, " ALARM_LASTOCCURTIME <? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(alarmFilter.getLastOccurTimeEnd()));
                }

            });
        }
        if (alarmFilter.getAlarmIds() != null
                && alarmFilter.getAlarmIds().length != 0) {
            //告警ID
            final String[] alarmIds = alarmFilter.getAlarmIds();
            appendAnd(andClause, "(");
            for (int k = 0; k < alarmIds.length; k++) {
                final String alarmId = alarmIds[k];
                if (k != 0) {
                    andClause.append(" or ");
                }
                andClause.append(" ALARM_ID =? ");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setString(index, alarmId);
                    }

                });
            }
            andClause.append(")");
        }
        if (alarmFilter.getMoIds() != null
                && alarmFilter.getMoIds().length != 0) {
            //MO ID
            final String[] moIds = alarmFilter.getMoIds();
            appendAnd(andClause, "(");
            for (int k = 0; k < moIds.length; k++) {
                final String moId = moIds[k];
                if (k != 0) {
                    andClause.append(" or ");
                }
                andClause.append(" MO_ID =? ");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setString(index, moId);
                    }

                });
            }
            andClause.append(")");
        }
        if (alarmFilter.getCaseIds() != null && alarmFilter.getCaseIds().length != 0) {
            //Case ID
            final String[] caseIds = alarmFilter.getCaseIds();
            appendAnd(andClause, "(");
            for (int k = 0; k < caseIds.length; k++) {
                if (k != 0) {
                    andClause.append(" or ");
                }
                final String caseId = caseIds[k];
                andClause.append("case_id=?");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setString(index, caseId);
                    }

                });
            }

            andClause.append(")");
        }
        String alarmCodeStr = alarmFilter.getCode();
        if (alarmCodeStr != null && alarmCodeStr.length() > 0) {
            //告警代码
            final String[] alarmCodes = alarmCodeStr.split(";");
            appendAnd(andClause, "(");
            for (int k = 0; k < alarmCodes.length; k++) {
                if (k != 0) {
                    andClause.append(" or ");
                }
                final String alarmCode = alarmCodes[k];
                andClause.append(" ALARM_CODE = ? ");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setString(index, alarmCode);
                    }

                });
            }
            andClause.append(")");
        }
        if (alarmFilter.getOwnerId() != null && alarmFilter.getOwnerId().length() > 0) {
            //集合告警Owner
            appendAnd(andClause, " owner_id =? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setString(index, alarmFilter.getOwnerId());
                }

            });
        }
        String alarmSourceStr = alarmFilter.getSource();
        if (alarmSourceStr != null && alarmSourceStr.length() > 0) {
            //告警来源
            final String[] alarmSources = alarmSourceStr.split(";");
            appendAnd(andClause, "(");
            for (int k = 0; k < alarmSources.length; k++) {
                if (k != 0) {
                    andClause.append(" or ");
                }
                final String alarmSource = alarmSources[k];
                andClause.append(" source = ? ");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setString(index, alarmSource);
                    }

                });
            }
            andClause.append(")");
        }
        if (alarmFilter.getState() != null && alarmFilter.getState() != -1) {
            //告警状态
            appendAnd(andClause, " ALARM_STATE = ? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setInt(index, alarmFilter.getState());
                }

            });
        }
        if (alarmFilter.getAlarmContent() != null && alarmFilter.getAlarmContent().length() > 0) {
            //告警内容
            appendAnd(andClause, " ALARM_CONTENT LIKE '%'||?||'%' ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setString(index, alarmFilter.getAlarmContent());
                }

            });
        }
        String gradeOper = alarmFilter.getGradeOper();
        if (StringUtils.isEmpty(gradeOper)) {
            alarmFilter.setGradeOper(">=");
            gradeOper = ">=";
        } else if (gradeOper.equals(">") || gradeOper.equals(">=")
                || gradeOper.equals("<") || gradeOper.equals("<=")
                || gradeOper.equals("=") || gradeOper.equals("!=")
                || gradeOper.equals("<>")) {
            //合法的
        } else {
            throw new Exception("告警级别关系运算符非法：" + gradeOper);
        }
        if (alarmFilter.getGrade() != null) {
            //告警级别
            if (alarmFilter.isOriginalGrade()) {
                appendAnd(andClause, " ALARM_ORIGINALGRADE " + gradeOper + " ? ");
            } else {
                appendAnd(andClause, " ALARM_CURRENTGRADE " + gradeOper + " ? ");
            }
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setInt(index, alarmFilter.getGrade());
                }

            });
        }
        if (alarmFilter.getGrades() != null) {
            final int[] grades = alarmFilter.getGrades();
            appendAnd(andClause, "(");
            for (int k = 0; k < grades.length; k++) {
                final int grade = grades[k];
                if (k != 0) {
                    andClause.append(" OR ");
                }
                if (alarmFilter.isOriginalGrade()) {
                    andClause.append(" ALARM_ORIGINALGRADE = ? ");
                } else {
                    andClause.append(" ALARM_CURRENTGRADE = ? ");
                }
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setInt(index, grade);
                    }

                });
            }
            andClause.append(")");
        }
        if (alarmFilter.getMainType() != null && alarmFilter.getMainType() != 64) {
            //主次告警
            Integer isMain = alarmFilter.getMainType();
            final int main = isMain;

            appendAnd(andClause, " MAIN = ? ");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setInt(index, main);
                }
            });
        }
        if (alarmFilter.getDischargeUser() != null && alarmFilter.getDischargeUser().length() > 0) {
            //销警人
            appendAnd(andClause, " ALARM_DISCHARGEUSER = ?");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setString(index, alarmFilter.getDischargeUser());
                }

            });
        }
        if (alarmFilter.getSid() != null && alarmFilter.getSid().length() > 0) {
            //接入系统标识
            appendAnd(andClause, " SID = ? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setString(index, alarmFilter.getSid());
                }

            });
        }
        if (alarmFilter.getReceiveTimeBegin() != 0) {
            //接收起始时间
            appendAnd(andClause, " ALARM_RECEIVETIME >=? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(alarmFilter.getReceiveTimeBegin()));
                }

            });
        }
        if (alarmFilter.getReceiveTimeEnd() != 0) {
            //接收结束时间
            appendAnd(andClause, " ALARM_RECEIVETIME <? ");
            actions.add(new InsertStatementAction() {

                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(alarmFilter.getReceiveTimeEnd()));
                }

            });
        }
        //以下条件只有未清告警时有效
        if (alarmFilter.getType() == 0) {
            if (alarmFilter.getWorkId() != null
                    && alarmFilter.getWorkId().length() > 0) {
                //任务单ID
                appendAnd(andClause, " work_id =? ");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setString(index, alarmFilter.getWorkId());
                    }

                });
            }

            if (alarmFilter.isIncludeFwdAlarm() == 2) {//只查询已转派的
                appendAnd(andClause, " work_id is not null");
            } else if (alarmFilter.isIncludeFwdAlarm() == 1) {//只查询未转派
                appendAnd(andClause, " work_id is null");
            }

            //确认状态
            int[] ackStatusArray = alarmFilter.getAckStatusArray();
            if (ackStatusArray != null && ackStatusArray.length > 0) {
                appendAnd(andClause, "(");
                for (int k = 0; k < ackStatusArray.length; k++) {
                    final int ackStatus = ackStatusArray[k];
                    if (k != 0) {
                        andClause.append(" or ");
                    }
                    andClause.append(" ACK_STATUS=? ");
                    actions.add(new InsertStatementAction() {

                        @Override
                        public void insert(PreparedStatement pstmt, int index)
                                throws SQLException {
                            pstmt.setInt(index, ackStatus);
                        }

                    });
                }
                andClause.append(")");
            }
            if (alarmFilter.getAckPerson() != null
                    && alarmFilter.getAckPerson().length() > 0) {
                //确认人
                appendAnd(andClause, " ACK_PERSON = ? ");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setString(index, alarmFilter.getAckPerson());
                    }

                });
            }
            if (alarmFilter.getAckTimeBegin() != 0) {
                //确认起始时间
                appendAnd(andClause, " ACK_TIME >=? ");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setTimestamp(index, new Timestamp(alarmFilter.getAckTimeBegin()));
                    }

                });
            }
            if (alarmFilter.getAckTimeEnd() != 0) {
                //确认结束时间
                appendAnd(andClause, " ACK_TIME <? ");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setTimestamp(index, new Timestamp(alarmFilter.getAckTimeEnd()));
                    }

                });
            }
            if (alarmFilter.getDimensions() != null
                    && alarmFilter.getDimensions().size() > 0) {
                for (String dimensionName : alarmFilter.getDimensions()
                        .keySet()) {
                    int index = manager.getMoDimensionIndex(dimensionName);
                    if (index == -1) {//维度不存在
                        continue;
                    }
                    final String dimensionValue = (String) alarmFilter.getDimensions()
                            .get(dimensionName);
                    if (dimensionValue == null || dimensionValue.length() == 0) {
                        continue;
                    }
                    //维度的值用分号分隔，查询时只要匹配其中的一个元素即可
                    appendAnd(andClause, " ';'||MO_DIMENSION" + String.valueOf(index) + "||';' like '%;'||?||';%'");
                    actions.add(new InsertStatementAction() {
                        @Override
                        public void insert(PreparedStatement pstmt, int index)
                                throws SQLException {
                            pstmt.setString(index, dimensionValue);
                        }
                    });
                }
            }
            if (alarmFilter.getMoType() != null
                    && alarmFilter.getMoType().length() > 0) {
                final String path = "%/" + alarmFilter.getMoType() + "/%";
                appendAnd(andClause, " MO_TYPE like ?");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setString(index, path);
                    }

                });
            }
            if (alarmFilter.getTypePath() != null
                    && alarmFilter.getTypePath().length() > 0) {
                final String[] typePaths = alarmFilter.getTypePath().split(";");
                appendAnd(andClause, "(");
                for (int k = 0; k < typePaths.length; k++) {
                    final String typePath = typePaths[k];
                    if (k > 0) {
                        andClause.append(" or ");
                    }
                    andClause.append("(';'||type_path||';' like '%;'||?||';%' or ';'||type_path||';' like '%;'||?||'/%')");
                    actions.add(new InsertStatementAction() {

                        @Override
                        public void insert(PreparedStatement pstmt, int index)
                                throws SQLException {
                            pstmt.setString(index, typePath);
                        }

                    });
                    actions.add(new InsertStatementAction() {

                        @Override
                        public void insert(PreparedStatement pstmt, int index)
                                throws SQLException {
                            pstmt.setString(index, typePath);
                        }

                    });
                }
                andClause.append(")");
            }
            if (alarmFilter.getDimensionPaths() != null
                    && alarmFilter.getDimensionPaths().size() > 0) {
                for (String dimensionName : alarmFilter.getDimensionPaths()
                        .keySet()) {
                    int index = manager.getMoDimensionIndex(dimensionName);
                    if (index == -1) {//维度不存在
                        continue;
                    }
                    String dimensionPath = (String) alarmFilter.getDimensionPaths().get(
                            dimensionName);
                    if (dimensionPath == null || dimensionPath.length() == 0) {
                        continue;
                    }
                    final String[] dimensionPaths = dimensionPath.split(";");
                    appendAnd(andClause, "(");
                    for (int j = 0; j < dimensionPaths.length; j++) {
                        final String dPath = dimensionPaths[j];
                        if (j > 0) {
                            andClause.append(" or ");
                        }
                        andClause.append(" (';'||DIMENSION_PATH" + index
                                + "||';' like '%;'||?||';%' or ';'||DIMENSION_PATH"
                                + index + "||';' like '%;'||?||'/%')");
                        actions.add(new InsertStatementAction() {

                            @Override
                            public void insert(PreparedStatement pstmt,
                                    int index) throws SQLException {
                                pstmt.setString(index, dPath);
                            }

                        });
                        actions.add(new InsertStatementAction() {

                            @Override
                            public void insert(PreparedStatement pstmt,
                                    int index) throws SQLException {
                                pstmt.setString(index, dPath);
                            }

                        });
                    }
                    andClause.append(")");
                }
            }
            if (alarmFilter.getFullCaption() != null && alarmFilter.getFullCaption().length() > 0) {
                appendAnd(andClause, "mo_id in (select id from SYSM_RD_MO where full_caption like ?)");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setString(index, "%" + alarmFilter.getFullCaption() + "%");
                    }

                });

            }
            if (alarmFilter.getMoDn() != null && alarmFilter.getMoDn().length() > 0) {
                appendAnd(andClause, "mo_id in (select id from SYSM_RD_MO where dn like ?)");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setString(index, "%" + alarmFilter.getMoDn() + "%");
                    }

                });

            }
            //-1 查询全部，0 未转派，1 已转派
            if (alarmFilter.getTransmitStatus() != -1) {
                if (alarmFilter.getTransmitStatus() == 0) {//找出未转派的告警
                    appendAnd(andClause, "work_id is null");
                } else if (alarmFilter.getTransmitStatus() == 1) {//找出已转派的告警
                    appendAnd(andClause, "work_id is not null");
                }
            }
            //0 未处理，1 处理中，2 已清除
            if (alarmFilter.getProcessStatus() == 0) {
                appendAnd(andClause, "alarm_state = 0 and work_id is null");
            } else if (alarmFilter.getProcessStatus() == 1) {
                appendAnd(andClause, "alarm_state = 0 and work_id is not null");
            } else if (alarmFilter.getProcessStatus() == 2) {
                appendAnd(andClause, "alarm_state = 1 ");
            }
            String performances = alarmFilter.getPerformances();
            if (performances != null && performances.length() > 0) {
                final String[] ps = performances.split(";");
                appendAnd(andClause, " source='threshold-checker' and (");
                for (int i1 = 0; i1 < ps.length; i1++) {
                    final String p = ps[i1];
                    if (i1 > 0) {
                        andClause.append(" or ");
                    }
                    andClause.append(" additional_info like '%='||?||';%' ");
                    actions.add(new InsertStatementAction() {
                        @Override
                        public void insert(PreparedStatement pstmt, int index) throws SQLException {
                            pstmt.setString(index, p);
                        }
                    });
                }
                andClause.append(")");
            }

            List<AttrCondition> attrList = alarmFilter.getAttrConditions();
            if (attrList != null && attrList.size() > 0) {  //处理自定义属性
                for (AttrCondition attrCondition : attrList) {
                    andClause.append(getAttrSQL(attrCondition, actions));
                }

            }
            if (!alarmFilter.isIncludeAttach()) {
                //如果不包含附加告警（即告警类别为2），将查不出来
                appendAnd(andClause, " (CATEGORY != ? or CATEGORY is null)");
                actions.add(new InsertStatementAction() {
                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setInt(index, 2);
                    }
                });
            }
            if (alarmFilter.getCategory() != -1) {
                appendAnd(andClause, " CATEGORY = ? ");
                actions.add(new InsertStatementAction() {
                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setInt(index, alarmFilter.getCategory());
                    }
                });
            }

            int[] categories = alarmFilter.getCategories();
            if (categories != null && categories.length > 0) {
                appendAnd(andClause, " CATEGORY in (");
                for (int i1 = 0; i1 < categories.length; i1++) {
                    if (i1 > 0) {
                        andClause.append(",");
                    }
                    andClause.append("?");
                    final int category = categories[i1];
                    actions.add(new InsertStatementAction() {

                        @Override
                        public void insert(PreparedStatement pstmt, int index)
                                throws SQLException {
                            pstmt.setInt(index, category);
                        }
                    });
                }
                andClause.append(") ");
            }

            if (alarmFilter.getWorkStatus() != null && alarmFilter.getWorkStatus().length > 0) {
                appendAnd(andClause, " WORK_STATUS ");
                andClause.append(alarmFilter.isWorkStatusIn() ? " in (" : " not in (");
                for (int i1 = 0; i1 < alarmFilter.getWorkStatus().length; i1++) {
                    if (i1 > 0) {
                        andClause.append(",");
                    }
                    andClause.append("?");
                    final String workStatus = alarmFilter.getWorkStatus()[i1];
                    actions.add(new InsertStatementAction() {

                        @Override
                        public void insert(PreparedStatement pstmt, int index)
                                throws SQLException {
                            pstmt.setString(index, workStatus);
                        }
                    });
                }
                andClause.append(") ");
            }
        }

        //以下两个值只有忽略告警有效
        if (alarmFilter.getType() == 1) {
            if (alarmFilter.getIgnoreRule() != null
                    && alarmFilter.getIgnoreRule().length() > 0) {
                appendAnd(andClause, " IGNORE_TYPE = ? ");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setInt(index, alarmFilter.getIgnoreType());
                    }

                });
                appendAnd(andClause, " IGNORE_RULE = ? ");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setString(index, alarmFilter.getIgnoreRule());
                    }

                });
            }
        }

        String customSql = alarmFilter.getCustomSql();
        if (customSql != null && customSql.length() > 0) {
            appendAnd(andClause, " ( ");
            andClause.append(customSql).append(" )");
            //把自定义条件中的参数加入支持
            List<Object> customValues = alarmFilter.getCustomValues();
            if (customValues != null && customValues.size() > 0) {
                for (int k = 0; k < customValues.size(); k++) {
                    final Object value = customValues.get(k);
                    actions.add(new InsertStatementAction() {

                        @Override
                        public void insert(PreparedStatement pstmt, int index)
                                throws SQLException {
                            pstmt.setObject(index, value);
                        }

                    });
                }
            }
        }
        //最后X时间
        if (alarmFilter.getOccurTimeLastN() > 0) {
            appendAnd(andClause, " ALARM_LASTOCCURTIME >=? ");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(System.currentTimeMillis() - alarmFilter.getOccurTimeInterval()));
                }
            });
        }
        //最后X时间开始
        if (alarmFilter.getFirstOccurTimeBeginLastN() > 0) {
            appendAnd(andClause, " ALARM_FIRSTOCCURTIME >=? ");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(System.currentTimeMillis() - alarmFilter.getFirstOccurTimeBeginInterval()));
                }
            });
        }
        //最后X时间结束
        if (alarmFilter.getFirstOccurTimeEndLastN() > 0) {
            appendAnd(andClause, " ALARM_FIRSTOCCURTIME <? ");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(System.currentTimeMillis() - alarmFilter.getFirstOccurTimeEndInterval()));
                }
            });
        }
        //最后发生开始时间
        if (alarmFilter.getLastOccurTimeBeginLastN() > 0) {
            appendAnd(andClause, " ALARM_LASTOCCURTIME >=? ");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(System.currentTimeMillis() - alarmFilter.getLastOccurTimeBeginInterval()));
                }
            });
        }
        //最后发生结束时间
        if (alarmFilter.getLastOccurTimeEndLastN() > 0) {
            appendAnd(andClause, " ALARM_LASTOCCURTIME <? ");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(System.currentTimeMillis() - alarmFilter.getLastOccurTimeEndInterval()));
                }
            });
        }
        //销警开始时间
        if (alarmFilter.getDischargeTimeBeginLastN() > 0) {
            appendAnd(andClause, " ALARM_DISCHARGETIME >=? ");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(System.currentTimeMillis() - alarmFilter.getDischargeTimeBeginInterval()));
                }
            });
        }

        //销警结束时间
        if (alarmFilter.getDischargeTimeEndLastN() > 0) {
            appendAnd(andClause, " ALARM_DISCHARGETIME <? ");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(System.currentTimeMillis() - alarmFilter.getDischargeTimeEndInterval()));
                }
            });
        }
        if (alarmFilter.getDischargeTimeBegin() > 0) {
            appendAnd(andClause, " ALARM_DISCHARGETIME >=? ");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(alarmFilter.getDischargeTimeBegin()));
                }
            });
        }
        if (alarmFilter.getDischargeTimeEnd() > 0) {
            appendAnd(andClause, " ALARM_DISCHARGETIME <? ");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index)
                        throws SQLException {
                    pstmt.setTimestamp(index, new Timestamp(alarmFilter.getDischargeTimeEnd()));
                }
            });
        }
        String[] moTypes = alarmFilter.getMoTypes();
        if (moTypes != null && moTypes.length > 0) {
            appendAnd(andClause, " FN_SYSM_CHECK_MO_TYPE_PATH(PATH, ?) = 1");
            final String moTypeStr = _join(moTypes, ";");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index) throws SQLException {
                    pstmt.setString(index, moTypeStr);
                }
            });
        }
        if (alarmFilter.getMaxCount() > 0) {
            appendAnd(andClause, " ALARM_COUNT <? ");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index) throws SQLException {
                    pstmt.setInt(index, alarmFilter.getMaxCount());
                }
            });
        }
        if (alarmFilter.getMinCount() > 0) {
            appendAnd(andClause, " ALARM_COUNT >=? ");
            actions.add(new InsertStatementAction() {
                @Override
                public void insert(PreparedStatement pstmt, int index) throws SQLException {
                    pstmt.setInt(index, alarmFilter.getMinCount());
                }
            });
        }

        //测试id
        if (alarmFilter.getType() == 3) {
            final String testId = alarmFilter.getTestId();
            if (testId != null && testId.length() > 0) {
            	appendAnd(andClause, " TEST_ID=? ");
                actions.add(new InsertStatementAction() {
                    @Override
                    public void insert(PreparedStatement pstmt, int index) throws SQLException {
                        pstmt.setString(index, testId);
                    }
                });
            }
        }
        
        if (alarmFilter.getResponsibleMap() != null &&  alarmFilter.getResponsibleMap().size() > 0) {
            Map<String, String> moResp = alarmFilter.getResponsibleMap();
            String respSQL = responsibleManager.getResponsibleQuerySQL(moResp, new ArrayList<Object>(), "mo_id", "pathColumn");
            appendAnd(andClause, respSQL);
        }

        //对扩展的条件构建SQL
        if (alarmExtendManager != null) {
            Map<String, String> extendConditions = alarmFilter.getExtendConditions();
            if (extendConditions != null) {
                Iterator<String> iter = extendConditions.keySet().iterator();
                while (iter.hasNext()) {
                    String extendId = iter.next();
                    String extendCondition = extendConditions.get(extendId);
                    appendAnd(andClause, alarmExtendManager.buildConditionSQL(extendId, extendCondition, actions));
                }
            }
        }

        //用户权限和路径
        boolean isAdmin = false;
        String userId = alarmFilter.getUserId();
        if (userId != null && userId.length() > 0) {
            isAdmin = userManager.isAdmin(userId);
        }

        if (userId != null && userId.length() > 0 && (!isAdmin)) {
            //设置了用户ID的，通过权限来进行过滤
            List<Object> params = new ArrayList<Object>();
            String privilegeSQL = moPrivilegeControl.getPrivilegeSQLByUser(userId, alarmFilter.getPaths(), alarmFilter.getExcludePaths(), params, "mo_id", "path");
            if (privilegeSQL != null && privilegeSQL.length() > 0 && !privilegeSQL.equals("")) {
                appendAnd(andClause, privilegeSQL);
                for (int k = 0; k < params.size(); k++) {
                    final String param = params.get(k).toString();
                    actions.add(new InsertStatementAction() {
                        @Override
                        public void insert(PreparedStatement pstmt, int index) throws SQLException {
                            pstmt.setString(index, param);
                        }
                    });
                }
            }
        } else {
            //指定路径
            if (alarmFilter.getPaths() != null
                    && alarmFilter.getPaths().length != 0) {
                final String[] paths = alarmFilter.getPaths();
                appendAnd(andClause, "(");
                for (int k = 0; k < paths.length; k++) {
                    if (k != 0) {
                        andClause.append(" or ");
                    }
                    final String path = paths[k];
                    andClause.append(" PATH = ? or ");
                    andClause.append(" PATH LIKE ? ");
                    actions.add(new InsertStatementAction() {

                        @Override
                        public void insert(PreparedStatement pstmt, int index)
                                throws SQLException {
                            pstmt.setString(index, path);
                        }

                    });
                    actions.add(new InsertStatementAction() {

                        @Override
                        public void insert(PreparedStatement pstmt, int index)
                                throws SQLException {
                            pstmt.setString(index, path + ".%");
                        }

                    });


                }
                andClause.append(")");
            }
            //排除指定路径
            String[] excludePaths = alarmFilter.getExcludePaths();
            if (excludePaths != null && excludePaths.length > 0) {
                appendAnd(andClause, "(");
                for (int k = 0; k < excludePaths.length; k++) {
                    if (k != 0) {
                        andClause.append(" and ");
                    }
                    final String path = excludePaths[k];
                    andClause.append(" PATH != ? and ");
                    andClause.append(" PATH not LIKE ? ");
                    actions.add(new InsertStatementAction() {

                        @Override
                        public void insert(PreparedStatement pstmt, int index)
                                throws SQLException {
                            pstmt.setString(index, path);
                        }

                    });
                    actions.add(new InsertStatementAction() {

                        @Override
                        public void insert(PreparedStatement pstmt, int index)
                                throws SQLException {
                            pstmt.setString(index, path + ".%");
                        }

                    });
                }
                andClause.append(")");
            }
        }


        //判断生成最后的SQL
        sql = new StringBuilder(fromClause)
                .append(andClause.length() == 0 ? ""
                                : (" WHERE " + andClause))
                .append(postfixSql);
        //是否分页查询
        if (hasPage) {
            //分页
            Integer length = alarmFilter.getLength();
            final int limit = (length == null ? 100 : length);
            int start = 0;
            if (alarmFilter.getPosition() != null) {
                start = alarmFilter.getPosition();
            }
            if (limit > 0 && limit < Integer.MAX_VALUE) {
                final int x = start + 1;
                final int y = x + limit;
                sql = new StringBuilder(
                "SELECT * FROM (SELECT ROWNUM NO,T.* FROM (").append(sql).append(") T WHERE ROWNUM<?) WHERE NO>=?");
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setInt(index, y);
                    }

                });
                actions.add(new InsertStatementAction() {

                    @Override
                    public void insert(PreparedStatement pstmt, int index)
                            throws SQLException {
                        pstmt.setInt(index, x);
                    }

                });
            }
        }


        logger.debug("[sql]: " + sql);
        //创建PreparedStatement
        if (resultSetType != -1
                && resultSetConcurrency != -1) {
            pstmt = con.prepareStatement(sql.toString(), resultSetType,
                    resultSetConcurrency);
        } else {
            pstmt = con.prepareStatement(sql.toString());
        }
        for (int k = 0; k < actions.size(); k++) {
            actions.get(k).insert(pstmt, i + k);
        }
        return pstmt;
    }

}

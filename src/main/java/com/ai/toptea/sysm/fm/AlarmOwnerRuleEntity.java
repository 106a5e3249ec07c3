/*
 * Holds one alarm owner rule as plain mutable fields with getters and setters, most of them
 * strings, and classifies the rule through getMatchingMode by checking which criteria fields are
 * non-null. The four int constants are the only values getMatchingMode returns. No field stores
 * the mode, so it is worked out again on every call from the current field values.
 */
package com.ai.toptea.sysm.fm;

public class AlarmOwnerRuleEntity {
    /**
     * Codes returned by getMatchingMode; the entity itself never stores any of them.
     */
    public static final int LIST_MATCHING_MODE   = 0;
    public static final int CUSTOM_MATCHING_MODE = 1;
    public static final int NONE_ADVANCED_MODE   = -1;
    public static final int ADVANCE_MODE   = 2;

    private String id;
    private String userId;
    /**
     * owners, includePaths, miniGrade, moState, moCaptions, remark and the alarm content fields
     * are not read by getMatchingMode, so changing them never changes the mode.
     */
    private String owners;
    private String includePaths;
    private String source;
    private String code;
    private int    miniGrade;
    private String moState;
    private String contentPattern;
    private boolean logicMode;
    private String checkerNames;
    private String codeIds;
    private String moCaptions;
    private String remark;
    private String alarmContent;
    private boolean alarmContentReg;

    public String getAlarmContent() {
        return alarmContent;
    }

    public void setAlarmContent(String alarmContent) {
        this.alarmContent = alarmContent;
    }

    public boolean isAlarmContentReg() {
        return alarmContentReg;
    }

    public void setAlarmContentReg(boolean alarmContentReg) {
        this.alarmContentReg = alarmContentReg;
    }

    public String getCheckerNames() {
        return checkerNames;
    }

    public void setCheckerNames(String checkerNames) {
        this.checkerNames = checkerNames;
    }
    public String getCode() {
        return code;
    }
    public void setCode(String code) {
        this.code = code;
    }
    public String getCodeIds() {
        return codeIds;
    }
    public void setCodeIds(String codeIds) {
        this.codeIds = codeIds;
    }
    public String getContentPattern() {
        return contentPattern;
    }
    public void setContentPattern(String contentPattern) {
        this.contentPattern = contentPattern;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
    public boolean isLogicMode() {
        return logicMode;
    }
    public void setLogicMode(boolean logicMode) {
        this.logicMode = logicMode;
    }
    public int getMiniGrade() {
        return miniGrade;
    }
    public void setMiniGrade(int miniGrade) {
        this.miniGrade = miniGrade;
    }
    public String getMoState() {
        return moState;
    }
    public void setMoState(String moState) {
        this.moState = moState;
    }
    public String getMoCaptions() {
        return moCaptions;
    }
    public void setMoCaptions(String moCaptions) {
        this.moCaptions = moCaptions;
    }
    public String getOwners() {
        return owners;
    }
    public void setOwners(String owners) {
        this.owners = owners;
    }
    public String getIncludePaths() {
        return includePaths;
    }
    public void setIncludePaths(String includePaths) {
        this.includePaths = includePaths;
    }
    public String getRemark() {
        return remark;
    }
    public void setRemark(String remark) {
        this.remark = remark;
    }
    public String getSource() {
        return source;
    }
    public void setSource(String source) {
        this.source = source;
    }
    /**
     * 获得匹配模式
     * @return
     */
    public int getMatchingMode(){
        // Only null counts as unset, so an empty string in source, code or contentPattern still
        // gives CUSTOM_MATCHING_MODE. These three fields are tested first, so a rule with both
        // code and checkerNames set is custom, not list.
        if(this.source==null && this.code==null && this.contentPattern==null){
            // This branch is reached only with source, code and contentPattern all null. If either
            // checkerNames or codeIds is non-null, the result is LIST_MATCHING_MODE.
            if(this.checkerNames==null && this.codeIds==null ){
                // When none of the five criteria strings is set, logicMode alone decides: false
                // gives ADVANCE_MODE (2) and true gives NONE_ADVANCED_MODE (-1).
                if(!this.logicMode)
                    return ADVANCE_MODE;
                else
                    return NONE_ADVANCED_MODE;
            }else{
                return LIST_MATCHING_MODE;
            }
        }else{
            return CUSTOM_MATCHING_MODE;
        }
    }

}

package com.ai.toptea.sysm.fm;

/**
 * Mutable holder of per-user refresh settings; the setters can change any value after
 * construction.
 */
public class AlarmRefreshParam {

    /**
     * No checks are made, so userId may be null and maxRefreshCount may be zero or negative.
     */
    public AlarmRefreshParam(String userId,int maxRefreshCount,boolean showCountDown){
        this.userId = userId;
        this.maxRefreshCount = maxRefreshCount;
        this.showCountDown = showCountDown;
    }


    private String userId;
    private int maxRefreshCount;
    private boolean showCountDown;
    /**
     * @return the userId
     */
    public String getUserId() {
        return userId;
    }
    /**
     * @param userId the userId to set
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }
    /**
     * @return the maxRefreshCount
     */
    public int getMaxRefreshCount() {
        return maxRefreshCount;
    }
    /**
     * @param maxRefreshCount the maxRefreshCount to set
     */
    public void setMaxRefreshCount(int maxRefreshCount) {
        this.maxRefreshCount = maxRefreshCount;
    }
    /**
     * @return the showCountDown
     */
    public boolean isShowCountDown() {
        return showCountDown;
    }
    /**
     * @param showCountDown the showCountDown to set
     */
    public void setShowCountDown(boolean showCountDown) {
        this.showCountDown = showCountDown;
    }

}

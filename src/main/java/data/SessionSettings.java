/*
 * A plain holder of one session's choices; SessionStore writes all five fields into one row and
 * reads them back, and its updateSettings saves the four mutable ones by the start time.
 */
package data;

/**
 * What a session keeps beside its events. The start time is the session's creation time and
 * its id in the store and in both activities.
 */
public class SessionSettings {

    /**
     * Final because it is the row's primary key and the id that other calls pass around; a changed
     * value would detach the session from its stored events.
     */
    private final long startTime;
    /**
     * The setters change this object only; nothing reaches the store until SessionViewModel.update
     * is called.
     */
    private int precision;
    private int topView;
    private int bottomView;
    private boolean displayLocked;

    public SessionSettings(long startTime, int precision, int topView, int bottomView, boolean displayLocked) {
        this.startTime = startTime;
        this.precision = precision;
        this.topView = topView;
        this.bottomView = bottomView;
        this.displayLocked = displayLocked;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getTopView() {
        return topView;
    }

    public void setTopView(int topView) {
        this.topView = topView;
    }

    public int getBottomView() {
        return bottomView;
    }

    public void setBottomView(int bottomView) {
        this.bottomView = bottomView;
    }

    public boolean isDisplayLocked() {
        return displayLocked;
    }

    public void setDisplayLocked(boolean displayLocked) {
        this.displayLocked = displayLocked;
    }
}

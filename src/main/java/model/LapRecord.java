/*
 * An immutable result of Session.walk; the same type also stands for the lap in progress, whose
 * times run to a chosen moment instead of to a lap event.
 */
package model;

/**
 * A lap worked out from a session's events: its number from 1, its own running time and the
 * session's running time at its end (the split), both in milliseconds.
 */
public class LapRecord {

    private final int number;
    private final long lapTime;
    private final long splitTime;

    public LapRecord(int number, long lapTime, long splitTime) {
        this.number = number;
        this.lapTime = lapTime;
        this.splitTime = splitTime;
    }

    public int getNumber() {
        return number;
    }

    public long getLapTime() {
        return lapTime;
    }

    public long getSplitTime() {
        return splitTime;
    }
}

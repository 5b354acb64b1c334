/*
 * An immutable record of one button press, which Session walks in order to derive laps.
 */
package data;

/**
 * One press of start, lap or stop, at a time in milliseconds since the epoch.
 */
public class LapEvent {

    /**
     * These codes are the values written to and read from the events table's type column, so
     * changing one would misread rows already stored.
     */
    public static final int TYPE_START = 1;
    public static final int TYPE_LAP = 5;
    public static final int TYPE_STOP = 9;

    private final int type;
    private final long time;

    public LapEvent(int type, long time) {
        this.type = type;
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public long getTime() {
        return time;
    }
}

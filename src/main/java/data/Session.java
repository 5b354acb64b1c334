/*
 * Holds a session's settings and its event list, and derives everything else on demand: no state
 * or lap is cached, so every query walks the events again. The state checks look only at the last
 * event, while getLaps and getLapAt share one pass, walk, which also checks the order of the
 * events as it goes. The event list is kept by reference, so the list passed in is the live one.
 */
package data;

import java.util.ArrayList;
import java.util.List;

import model.LapRecord;

/**
 * A timing session: its settings and its start, lap and stop events in time order. Laps are
 * worked out from the events; time between a stop and the next start counts in no lap or split.
 */
public class Session {

    private final SessionSettings settings;
    private final List<LapEvent> events;

    /**
     * An empty new session, created now, with two digits after the point and the first pages.
     */
    public Session() {
        // The start time here comes from the clock alone; SessionStore.newStartTime is what moves
        // a stored session's id past the newest one.
        this(new SessionSettings(System.currentTimeMillis(), 2, 0, 1, false), new ArrayList<LapEvent>());
    }

    public Session(SessionSettings settings, List<LapEvent> events) {
        this.settings = settings;
        this.events = events;
    }

    public SessionSettings getSettings() {
        return settings;
    }

    public List<LapEvent> getEvents() {
        return events;
    }

    public boolean isNew() {
        return events.isEmpty();
    }

    public boolean isRunning() {
        // Running covers both after a start and after a lap, since only a stop ends a run.
        return !isNew() && getLastEvent().getType() != LapEvent.TYPE_STOP;
    }

    public boolean isStopped() {
        return !isNew() && getLastEvent().getType() == LapEvent.TYPE_STOP;
    }

    public boolean isNewLap() {
        return !isNew() && getLastEvent().getType() == LapEvent.TYPE_LAP;
    }

    public LapEvent getLastEvent() {
        // Null on a new session; the state checks above test isNew first, so they never call
        // getType on null.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /**
     * The completed laps, one for each lap event.
     *
     * @throws IllegalStateException when an event cannot follow the one before it: a session that
     *                               does not begin with a start, a start while running, a lap or
     *                               stop while stopped, or a time earlier than the one before.
     */
    public List<LapRecord> getLaps() {
        // Long.MAX_VALUE as the limit lets every event through, and the null holder skips building
        // the lap in progress.
        return walk(Long.MAX_VALUE, null);
    }

    public LapRecord getLastLap() {
        List<LapRecord> laps = getLaps();
        return laps.isEmpty() ? null : laps.get(laps.size() - 1);
    }

    /**
     * The lap in progress at ms: the number it will have, the running time since the last lap
     * event at or before ms, and the running time of the session at ms.
     */
    public LapRecord getLapAt(long ms) {
        LapRecord[] current = new LapRecord[1];
        walk(ms, current);
        return current[0];
    }

    /**
     * Adds time only between a start and the next stop, so pauses count nowhere. Example: start
     * 1000, lap 4000, stop 6000, start 10000, then getLapAt(12000): lap 1 is 3000 with split 3000,
     * the stop adds 2000 to give 2000 and 5000, the restart adds nothing, and the tail adds 2000,
     * so lap 2 is 4000 with split 7000.
     */
    private List<LapRecord> walk(long until, LapRecord[] current) {
        List<LapRecord> laps = new ArrayList<>();
        boolean running = false;
        long runStart = 0;
        long lapTime = 0;
        long splitTime = 0;
        long previous = Long.MIN_VALUE;
        for (LapEvent event : events) {
            // The order check runs before the limit test, so the first event past until is still
            // checked against the one before it.
            if (event.getTime() < previous) {
                throw new IllegalStateException("event at " + event.getTime() + " before " + previous);
            }
            previous = event.getTime();
            if (event.getTime() > until) {
                break;
            }
            // Time since the previous event is credited before the switch, so a lap or stop closes
            // its own interval at its own time.
            if (running) {
                lapTime += event.getTime() - runStart;
                splitTime += event.getTime() - runStart;
                runStart = event.getTime();
            }
            switch (event.getType()) {
                case LapEvent.TYPE_START:
                    if (running) {
                        throw new IllegalStateException("start while running at " + event.getTime());
                    }
                    running = true;
                    runStart = event.getTime();
                    break;
                case LapEvent.TYPE_LAP:
                    if (!running) {
                        throw new IllegalStateException("lap while stopped at " + event.getTime());
                    }
                    laps.add(new LapRecord(laps.size() + 1, lapTime, splitTime));
                    // Only the lap time restarts; the split keeps growing across laps.
                    lapTime = 0;
                    break;
                case LapEvent.TYPE_STOP:
                    if (!running) {
                        throw new IllegalStateException("stop while stopped at " + event.getTime());
                    }
                    running = false;
                    break;
                default:
                    throw new IllegalStateException("unknown event type " + event.getType());
            }
        }
        if (current != null) {
            // A full walk has no moment to extend to, so only a real ms carries a running session
            // up to it; a stopped session reports its time at the stop.
            if (running && until != Long.MAX_VALUE) {
                lapTime += until - runStart;
                splitTime += until - runStart;
            }
            // With no event at or before ms this gives lap 1 with 0 and 0.
            current[0] = new LapRecord(laps.size() + 1, lapTime, splitTime);
        }
        return laps;
    }
}

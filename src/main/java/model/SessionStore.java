/*
 * Keeps two tables: one row for each session with its settings and a saved flag, and one row for
 * each event, tied to its session by start time. Changes of more than one statement run in
 * transactions, and they delete events before their session so the subquery and the id still
 * match. Loading builds Session objects whose events are ordered by time and then by insertion id.
 * Every method opens the database on demand through the helper.
 */
package model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import data.LapEvent;
import data.Session;
import data.SessionSettings;

/**
 * The SQLite store of sessions and their events. A session's start time is its id. The current
 * session has saved = 0; the sessions kept in the history have saved = 1. Every value goes into
 * the SQL as a parameter.
 */
public class SessionStore extends SQLiteOpenHelper {

    private static final String NAME = "sessions.db";
    private static final int VERSION = 1;

    public SessionStore(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // start_time is the primary key, so two sessions with the same start time cannot both be
        // stored; newStartTime keeps new ones apart.
        db.execSQL("CREATE TABLE sessions (start_time INTEGER PRIMARY KEY, precision INTEGER NOT NULL,"
                + " top_view INTEGER NOT NULL, bottom_view INTEGER NOT NULL,"
                + " display_locked INTEGER NOT NULL, saved INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " session INTEGER NOT NULL, type INTEGER NOT NULL, time INTEGER NOT NULL)");
        // Every event query filters by session, which this index serves.
        db.execSQL("CREATE INDEX events_session ON events (session)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A start time for a new session: now, or just after the newest stored one, so that two
     * sessions never share an id.
     */
    public long newStartTime() {
        long now = System.currentTimeMillis();
        // MAX over an empty table yields one row holding NULL, hence the isNull check before
        // getLong.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT MAX(start_time) FROM sessions", null)) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                // Example: now 5000 with newest stored 5000 gives 5001; now 7000 gives 7000.
                return Math.max(now, cursor.getLong(0) + 1);
            }
        }
        return now;
    }

    /** Stores a new current session in place of any other current one. */
    public void insertCurrent(SessionSettings settings) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction, so the old current session is removed and the new one added together,
        // or neither is.
        db.beginTransaction();
        try {
            // Events go first, because the subquery finds them through the current session rows
            // that the next line deletes.
            db.execSQL("DELETE FROM events WHERE session IN (SELECT start_time FROM sessions WHERE saved = 0)");
            db.execSQL("DELETE FROM sessions WHERE saved = 0");
            // saved is fixed at 0 and the boolean is stored as 1 or 0, which query reads back with
            // != 0.
            db.execSQL("INSERT INTO sessions (start_time, precision, top_view, bottom_view,"
                    + " display_locked, saved) VALUES (?, ?, ?, ?, ?, 0)", new Object[]{settings.getStartTime(),
                    settings.getPrecision(), settings.getTopView(), settings.getBottomView(),
                    settings.isDisplayLocked() ? 1 : 0});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void updateSettings(SessionSettings settings) {
        getWritableDatabase().execSQL("UPDATE sessions SET precision = ?, top_view = ?, bottom_view = ?,"
                + " display_locked = ? WHERE start_time = ?", new Object[]{settings.getPrecision(),
                settings.getTopView(), settings.getBottomView(), settings.isDisplayLocked() ? 1 : 0,
                settings.getStartTime()});
    }

    /** Moves a session into the history. */
    public void markSaved(long id) {
        getWritableDatabase().execSQL("UPDATE sessions SET saved = 1 WHERE start_time = ?", new Object[]{id});
    }

    public void deleteSession(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Same order as insertCurrent: the events, then the session row, inside one
            // transaction.
            db.execSQL("DELETE FROM events WHERE session = ?", new Object[]{id});
            db.execSQL("DELETE FROM sessions WHERE start_time = ?", new Object[]{id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void addEvent(long id, int type, long time) {
        getWritableDatabase().execSQL("INSERT INTO events (session, type, time) VALUES (?, ?, ?)",
                new Object[]{id, type, time});
    }

    /** Deletes one event of that session with that type and time (the last added, if several). */
    public void deleteEvent(long id, int type, long time) {
        // Matching by type and time can hit several rows, and MAX(id) picks the latest inserted;
        // with no match the subquery is NULL and nothing is deleted.
        getWritableDatabase().execSQL("DELETE FROM events WHERE id = (SELECT MAX(id) FROM events"
                + " WHERE session = ? AND type = ? AND time = ?)", new Object[]{id, type, time});
    }

    /**
     * Replaces the stop at stopTime by a lap and then the stop, both at stopTime, so that the
     * session's last lap ends at the stop and the session stays stopped.
     */
    public void addLapAtStop(long id, long stopTime) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // deleteEvent and addEvent fetch the same database and run inside this transaction, so the
        // three writes commit or roll back together.
        try {
            deleteEvent(id, LapEvent.TYPE_STOP, stopTime);
            addEvent(id, LapEvent.TYPE_LAP, stopTime);
            // Both new rows share stopTime; loadEvents orders equal times by id, so the lap is
            // read before the stop.
            addEvent(id, LapEvent.TYPE_STOP, stopTime);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The session with that id and its events, or null when there is none. */
    public Session load(long id) {
        List<Session> sessions = query("WHERE start_time = ?", new String[]{String.valueOf(id)});
        return sessions.isEmpty() ? null : sessions.get(0);
    }

    /** The current session (not in the history), or null when there is none. */
    public Session loadCurrent() {
        // Sorted newest first and the head taken, so if several sessions had saved = 0 the latest
        // would be returned.
        List<Session> sessions = query("WHERE saved = 0 ORDER BY start_time DESC", null);
        return sessions.isEmpty() ? null : sessions.get(0);
    }

    /** The sessions in the history, newest first. */
    public List<Session> loadSaved() {
        return query("WHERE saved = 1 ORDER BY start_time DESC", null);
    }

    private List<Session> query(String where, String[] args) {
        SQLiteDatabase db = getReadableDatabase();
        List<Session> sessions = new ArrayList<>();
        // where is joined into the SQL text as given, while values go through args.
        try (Cursor cursor = db.rawQuery("SELECT start_time, precision, top_view, bottom_view, display_locked"
                + " FROM sessions " + where, args)) {
            while (cursor.moveToNext()) {
                SessionSettings settings = new SessionSettings(cursor.getLong(0), cursor.getInt(1),
                        cursor.getInt(2), cursor.getInt(3), cursor.getInt(4) != 0);
                sessions.add(new Session(settings, loadEvents(db, settings.getStartTime())));
            }
        }
        return sessions;
    }

    private List<LapEvent> loadEvents(SQLiteDatabase db, long id) {
        List<LapEvent> events = new ArrayList<>();
        // Ordering by id after time keeps events of equal time in insertion order, which
        // Session.walk relies on for a lap and a stop at one moment.
        try (Cursor cursor = db.rawQuery("SELECT type, time FROM events WHERE session = ? ORDER BY time, id",
                new String[]{String.valueOf(id)})) {
            while (cursor.moveToNext()) {
                events.add(new LapEvent(cursor.getInt(0), cursor.getLong(1)));
            }
        }
        return events;
    }
}

/*
 * Wraps SessionStore so that every change goes to the database first and the LiveData is then
 * refilled by loading the session again, giving observers a fresh object. The timing calls take
 * the session id as an argument, while undo takes it from the published session. newSession reads
 * the last chosen settings from the default preferences and replaces the current row; saveAndReset
 * and reset end the current session before calling it.
 */
package model;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import data.LapEvent;
import data.Session;
import data.SessionSettings;
import uk.co.galvator.timer.laptimer.R;

/**
 * The session that the stopwatch screen (the current one) or a history page (a saved one, after
 * init) shows, over the SQLite store. Every call works on the calling (main) thread, and each
 * change publishes the session as stored.
 */
public class SessionViewModel extends AndroidViewModel {

    private final SessionStore store;
    private final MutableLiveData<Session> session = new MutableLiveData<>();

    /**
     * Publishes the current session, or null when there is none yet.
     */
    public SessionViewModel(@NonNull Application application) {
        super(application);
        store = new SessionStore(application);
        // Reads the database in the constructor, on the calling thread.
        session.setValue(store.loadCurrent());
    }

    public LiveData<Session> getSession() {
        return session;
    }

    /**
     * Creates and publishes a new current session, in place of any other, with the settings last
     * chosen in the preferences.
     */
    public void newSession() {
        Application app = getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Precision is kept in the preferences as a string and parsed, so a value that is not a
        // number throws NumberFormatException; the defaults 2, 0, 1 and false match new Session().
        SessionSettings settings = new SessionSettings(store.newStartTime(),
                Integer.parseInt(prefs.getString(app.getString(R.string.pref_selected_precision), "2")),
                prefs.getInt(app.getString(R.string.pref_selected_top_view), 0),
                prefs.getInt(app.getString(R.string.pref_selected_bottom_view), 1),
                prefs.getBoolean(app.getString(R.string.pref_display_locked), false));
        store.insertCurrent(settings);
        // A new empty list matches what was just stored, so no reload is needed here.
        session.setValue(new Session(settings, new ArrayList<LapEvent>()));
    }

    public void start(long ms, long id) {
        store.addEvent(id, LapEvent.TYPE_START, ms);
        // Reloading gives observers a new Session that holds the added event.
        publish(id);
    }

    public void addLap(long ms, long id) {
        store.addEvent(id, LapEvent.TYPE_LAP, ms);
        publish(id);
    }

    /**
     * Adds the lap that ends at stopEvent, the session's last stop; the session stays stopped.
     */
    public void addLapFromEvent(long ms, LapEvent stopEvent, long id) {
        // The new lap takes the stop's time, not ms.
        store.addLapAtStop(id, stopEvent.getTime());
        publish(id);
    }

    public void stop(long ms, long id) {
        store.addEvent(id, LapEvent.TYPE_STOP, ms);
        publish(id);
    }

    /**
     * Removes that event from the published session.
     */
    public void undo(LapEvent event) {
        Session current = session.getValue();
        if (current == null) {
            return;
        }
        // The id comes from the published session, so undo acts on whatever session this model
        // shows.
        long id = current.getSettings().getStartTime();
        store.deleteEvent(id, event.getType(), event.getTime());
        publish(id);
    }

    /**
     * Stores the session's settings.
     */
    public void update(Session session) {
        // Nothing is published; the caller's object already holds these settings.
        store.updateSettings(session.getSettings());
    }

    /**
     * Stops the session at ms if it is running, keeps it in the history and publishes a new
     * current session.
     */
    public void saveAndReset(long ms, long id) {
        Session saved = store.load(id);
        if (saved != null && saved.isRunning()) {
            // The stop goes in first so the history keeps a stopped session.
            store.addEvent(id, LapEvent.TYPE_STOP, ms);
        }
        // Must come before newSession, whose insertCurrent deletes every row still marked saved =
        // 0.
        store.markSaved(id);
        newSession();
    }

    /**
     * Drops the session and publishes a new current one.
     */
    public void reset(long ms, long id) {
        store.deleteSession(id);
        newSession();
    }

    /**
     * Publishes the saved session with that id (null when there is none).
     */
    public void init(long id) {
        // publish loads by id, whether the session is saved or current.
        publish(id);
    }

    /**
     * Deletes that saved session and its events.
     */
    public void finishSession(SessionSettings settings) {
        // Nothing is published, so the session shown stays as it was.
        store.deleteSession(settings.getStartTime());
    }

    /**
     * The sessions kept in the history, newest first.
     */
    public List<Session> getSavedSessions() {
        return store.loadSaved();
    }

    @Override
    protected void onCleared() {
        // Closes the helper's database when the model is cleared.
        store.close();
    }

    private void publish(long id) {
        // Publishes null when no row has that id.
        session.setValue(store.load(id));
    }
}

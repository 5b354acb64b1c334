/*
 * Robolectric tests of SessionViewModel, using the same call order the activities use: observe,
 * receive null, call newSession, then pass the session's start time as id to every timing call.
 * seen records each value the LiveData delivers, so session() always returns the latest one. Every
 * model made goes into models, so tearDown can clear them all, including the second models made to
 * read back what the first one saved.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import data.Session;

/**
 * The session model as the activities call it: the observer gets null, asks for a new session,
 * and then sends the presses with the session's id.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionViewModelTest {

    private final List<SessionViewModel> models = new ArrayList<>();
    private SessionViewModel model;
    private final List<Session> seen = new ArrayList<>();
    private long id;

    @Before
    public void setUp() {
        model = newModel();
        // observeForever needs no lifecycle owner. The first value delivered is null, because no
        // session exists yet.
        model.getSession().observeForever(seen::add);
        assertNull(seen.get(0));
        model.newSession();
        // This start time is the id that every timing call below must pass.
        id = session().getSettings().getStartTime();
    }

    @After
    public void tearDown() {
        for (SessionViewModel m : models) {
            // onCleared is called by hand because no ViewModelStore owns these models.
            m.onCleared();
        }
    }

    private SessionViewModel newModel() {
        SessionViewModel m = new SessionViewModel(RuntimeEnvironment.getApplication());
        models.add(m);
        return m;
    }

    private Session session() {
        return seen.get(seen.size() - 1);
    }

    private static void assertLap(LapRecord lap, int number, long lapTime, long splitTime) {
        assertEquals(number, lap.getNumber());
        assertEquals(lapTime, lap.getLapTime());
        assertEquals(splitTime, lap.getSplitTime());
    }

    @Test
    public void startLapsAndStopGiveLapAndSplitTimes() {
        model.start(1000, id);
        model.addLap(6000, id);
        model.addLap(8500, id);
        model.stop(9000, id);
        List<LapRecord> laps = session().getLaps();
        assertEquals(2, laps.size());
        // Started at 1000: lap 1 ends at 6000 (5000 ms), and lap 2 ends at 8500 (2500 ms, split
        // 7500). The stop at 9000 adds no lap.
        assertLap(laps.get(0), 1, 5000, 5000);
        assertLap(laps.get(1), 2, 2500, 7500);
        assertTrue(session().isStopped());
    }

    @Test
    public void lapAfterStopEndsAtTheStop() {
        model.start(1000, id);
        model.stop(4000, id);
        // A lap press that comes after the stop is dated at the stop. Lap 1 is therefore 3000 ms,
        // and the last event stays at 4000.
        model.addLapFromEvent(9000, session().getLastEvent(), id);
        assertLap(session().getLastLap(), 1, 3000, 3000);
        assertTrue(session().isStopped());
        assertEquals(4000, session().getLastEvent().getTime());
    }

    @Test
    public void undoRemovesTheLap() {
        model.start(1000, id);
        model.addLap(2000, id);
        model.undo(session().getLastEvent());
        assertTrue(session().getLaps().isEmpty());
        assertTrue(session().isRunning());
    }

    @Test
    public void resumedSessionSkipsStoppedTimeAndOutlivesTheModel() {
        model.start(0, id);
        model.stop(1000, id);
        // The stopped time from 1000 to 5000 is skipped, so lap 1 is 1000 ms before the stop plus
        // 1000 ms after the restart.
        model.start(5000, id);
        model.addLap(6000, id);
        // A second model reads the session the first one wrote, so the running session outlives
        // the model that made it.
        Session reloaded = newModel().getSession().getValue();
        assertLap(reloaded.getLastLap(), 1, 2000, 2000);
    }

    @Test
    public void saveAndResetKeepsTheSessionUntilFinished() {
        model.start(1000, id);
        // saveAndReset moves the live model to a fresh session with a new id and keeps the old
        // session in the saved list.
        model.saveAndReset(4000, id);
        assertTrue(session().isNew());
        assertNotEquals(id, session().getSettings().getStartTime());

        SessionViewModel history = newModel();
        assertEquals(1, history.getSavedSessions().size());
        history.init(id);
        Session saved = history.getSession().getValue();
        // The saved session was stopped at 4000, so a lap asked for at 9000 still reads 3000.
        assertLap(saved.getLapAt(9000), 1, 3000, 3000);
        assertTrue(saved.isStopped());

        history.finishSession(saved.getSettings());
        assertTrue(history.getSavedSessions().isEmpty());
    }

    @Test
    public void resetDropsTheSession() {
        model.start(1000, id);
        model.reset(2000, id);
        assertTrue(session().isNew());
        // After reset the old id leads to no session, and nothing was saved.
        model.init(id);
        assertNull(session());
        assertTrue(model.getSavedSessions().isEmpty());
    }

    @Test(expected = IllegalStateException.class)
    public void lapsOfEventsThatCannotFollowThrow() {
        model.start(1000, id);
        // Two starts in a row are accepted at this point; the error only comes when laps are
        // worked out from the events.
        model.start(2000, id);
        session().getLaps();
    }
}

/*
 * Shows saved sessions as a plain ListView of text rows, one per session, read from
 * SessionViewModel.getSavedSessions. onCreate wires a click that passes the session's start time
 * as its id to HistoryItemActivity and waits for a result. showSessions rebuilds both the rows and
 * the adapter, once at creation and again whenever that activity returns RESULT_OK. The sessions
 * field must stay in step with the adapter, because the click handler indexes it by list position.
 */
package uk.co.galvator.stopwatch2.view;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import java.util.ArrayList;
import java.util.List;

import data.Session;
import model.SessionViewModel;
import util.TimeFormatter;

import uk.co.galvator.timer.laptimer.R;

/**
 * Lists the sessions kept by SessionViewModel.saveAndReset, newest first, each with its date and
 * total time. A tap opens HistoryItemActivity; after a delete there, the list is read again.
 */
public class HistoryListActivity extends AppCompatActivity {

    private static final int REQUEST_SESSION = 1;

    private SessionViewModel viewModel;
    private ListView listView;
    private List<Session> sessions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentView(listView);
        viewModel = ViewModelProviders.of(this).get(SessionViewModel.class);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(HistoryListActivity.this, HistoryItemActivity.class);
                // The start time serves as the session id, and position indexes sessions, so
                // sessions must be the same list last given to the adapter.
                intent.putExtra("uk.co.galvator.stopwatch2.sessionId", sessions.get(position).getSettings().getStartTime());
                startActivityForResult(intent, REQUEST_SESSION);
            }
        });
        showSessions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as leaving the item screen with back, keeps the list as it was.
        if (requestCode == REQUEST_SESSION && resultCode == RESULT_OK) {
            showSessions();
        }
    }

    private void showSessions() {
        sessions = viewModel.getSavedSessions();
        boolean showZeros = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                getString(R.string.pref_show_zeros), getResources().getBoolean(R.bool.pref_default_show_zeros));
        List<String> rows = new ArrayList<>();
        for (Session session : sessions) {
            // A new session shows 0 rather than asking for a lap at its last event. Otherwise the
            // total is the split at the last event, e.g. started at 1000 and stopped at 13560
            // gives 12560.
            long total = session.isNew() ? 0 : session.getLapAt(session.getLastEvent().getTime()).getSplitTime();
            rows.add(DateFormat.getDateFormat(this).format(session.getSettings().getStartTime()) + " "
                    + DateFormat.getTimeFormat(this).format(session.getSettings().getStartTime()) + "   "
                    + TimeFormatter.formatTime(total, session.getSettings().getPrecision(), showZeros));
        }
        // A fresh adapter replaces the old one each time, so the rows always match the sessions
        // list just read.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}

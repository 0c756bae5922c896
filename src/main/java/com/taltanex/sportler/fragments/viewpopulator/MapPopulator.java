/*
 * Keeps only the most recent log entries for the map, trimming them on a background AsyncTask and
 * passing the result to the subclass's postExecute on the UI thread. The task is created with the
 * object but started by execute. An AsyncTask can run only once, so execute may be called only
 * once per instance.
 */
package com.taltanex.sportler.fragments.viewpopulator;

import android.os.AsyncTask;

import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.shared.data.LogEntry;

import java.util.Arrays;
import java.util.List;

public abstract class MapPopulator implements MapPopulatorTaskState {
    private final RedrawMapTask redrawMapTask;

    public MapPopulator() {
        this.redrawMapTask = new RedrawMapTask();
    }

    public void execute(List<LogEntry> logEntries) {
        this.redrawMapTask.execute(logEntries.toArray(new LogEntry[logEntries.size()]));
    }

    public boolean isRunning() {
        return redrawMapTask != null
                && redrawMapTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    private class RedrawMapTask extends AsyncTask<LogEntry, Void, LogEntry[]> {

        @Override
        protected void onPreExecute() {
            MapPopulator.this.preExecute();
        }

        @Override
        protected LogEntry[] doInBackground(LogEntry... logEntries) {
            // Fewer entries than the limit pass through unchanged; otherwise only the last ones
            // are kept, so 120 entries with a limit of 50 yield subList(70, 120).
            if (logEntries.length < Configuration.GUI_LIVE_MAP_POSITIONS_TO_DISPLAY)
                return logEntries;

            List<LogEntry> listOfEntries = Arrays.asList(logEntries);
            List<LogEntry> trimmedListOfEntries = listOfEntries.subList(
                    listOfEntries.size() - Configuration.GUI_LIVE_MAP_POSITIONS_TO_DISPLAY,
                    listOfEntries.size());
            return trimmedListOfEntries.toArray(new LogEntry[trimmedListOfEntries.size()]);
        }

        @Override
        protected void onPostExecute(LogEntry... processedLogEntries) {
            MapPopulator.this.postExecute(processedLogEntries);
        }
    }
}

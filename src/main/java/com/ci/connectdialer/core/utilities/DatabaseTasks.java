package com.ci.connectdialer.core.utilities;

import android.content.Context;
import android.database.SQLException;
import android.os.AsyncTask;

import com.ci.connectdialer.core.b.CallLogEntry;
import com.ci.connectdialer.core.b.CallLogStore;
import com.ci.connectdialer.ui.CallLogAdapter;

import java.util.Vector;

/**
 * Background reads of the call log store for the calls tab. Each task opens its own store and
 * closes it when done, as CallManager does for each insert.
 */
public class DatabaseTasks {

    /**
     * Receives the frequent calls read by LoadRecordsTask, on the main thread.
     */
    public interface RecordsCallback {
        void onRecordsLoaded(CallLogEntry[] array);
    }

    /**
     * Fills a CallLogAdapter with one category of the log: 0 recent, 1 outgoing, 2 missed.
     */
    public static class LoadCategoryTask extends AsyncTask<Integer, Void, Vector<CallLogEntry>> {
        private Context context;
        private CallLogAdapter adapter;

        public LoadCategoryTask(Context context, CallLogAdapter adapter) {
            this.context = context;
            this.adapter = adapter;
        }

        @Override
        protected Vector<CallLogEntry> doInBackground(Integer... params) {
            int category = params.length > 0 ? params[0] : 0;
            Vector<CallLogEntry> list = null;
            try {
                CallLogStore store = new CallLogStore(context);
                store.open();
                // Keeps the table at its 500 newest rows before reading.
                store.trimHistory();
                if (category == 1)
                    list = store.getOutgoingCalls();
                else if (category == 2)
                    list = store.getMissedCalls();
                else
                    list = store.getRecentCalls();
                store.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(Vector<CallLogEntry> list) {
            if (adapter != null) {
                adapter.setCalls(list);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads the n most frequent numbers and hands them to the callback.
     */
    public static class LoadRecordsTask extends AsyncTask<Integer, Void, CallLogEntry[]> {
        private Context context;
        private RecordsCallback callback;

        public LoadRecordsTask(Context context, RecordsCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected CallLogEntry[] doInBackground(Integer... params) {
            CallLogEntry[] records = null;
            try {
                CallLogStore store = new CallLogStore(context);
                store.open();
                records = store.getFrequentCalls(params[0]);
                store.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            return records;
        }

        @Override
        protected void onPostExecute(CallLogEntry[] records) {
            if (callback != null) {
                callback.onRecordsLoaded(records);
            }
        }
    }
}

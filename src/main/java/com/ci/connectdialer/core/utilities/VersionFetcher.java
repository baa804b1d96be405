package com.ci.connectdialer.core.utilities;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Asks the provider's web endpoint for the latest published version of the app.
 */
public class VersionFetcher {

    public static class VersionFetchTask extends AsyncTask<Void, Void, String> {

        public interface VersionCallback {
            void onVersionFetched(String version);
        }

        private Context context;
        private VersionCallback callback;

        public VersionFetchTask(Context context, VersionCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        /**
         * Returns the answer, trimmed, or null when nothing could be fetched.
         */
        @Override
        protected String doInBackground(Void... params) {
            String answer = NetUtils.request(NetUtils.serverUrl("/version"), null, false);
            return answer == null ? null : answer.trim();
        }

        @Override
        protected void onPostExecute(String version) {
            if (version != null && version.length() > 0 && callback != null) {
                callback.onVersionFetched(version);
            }
        }
    }
}

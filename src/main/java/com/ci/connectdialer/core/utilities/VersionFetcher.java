package com.ci.connectdialer.core.utilities;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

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
         * Returns the first line of the answer, trimmed, or null when nothing could be fetched.
         */
        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(NetUtils.serverUrl("/version")).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line = reader.readLine();
                reader.close();
                return line == null ? null : line.trim();
            } catch (Exception e) {
                Log.e("VersionFetchTask", String.valueOf(e.getMessage()));
                return null;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String version) {
            if (version != null && version.length() > 0 && callback != null) {
                callback.onVersionFetched(version);
            }
        }
    }
}

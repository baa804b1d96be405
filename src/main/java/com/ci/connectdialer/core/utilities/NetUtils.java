package com.ci.connectdialer.core.utilities;

import android.os.AsyncTask;
import android.util.Log;

import com.ci.connectdialer.AppVerifier;
import com.ci.connectdialer.core.auth.AuthManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Requests to the provider's web endpoints. Their address is the one setting, the Java system
 * property "provider.server" (e.g. "http://127.0.0.1:43111"); every URL is made by serverUrl.
 */
public class NetUtils {

    private static final int TIMEOUT_MS = 5000;

    /**
     * The provider's address followed by path; without the setting the URL is not usable.
     */
    public static String serverUrl(String path) {
        return System.getProperty("provider.server", "") + path;
    }

    /**
     * Sends body (null for a GET) and gives the answer; null for a failure or a status other than
     * 200, or the answer itself when anyStatus is true.
     */
    static String request(String url, String body, boolean anyStatus) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK && !anyStatus) return null;
            InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream()
                    : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while (in != null && (n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
            if (in != null) in.close();
            return buf.toString("UTF-8");
        } catch (Exception e) {
            Log.e("NetUtils", url + ": " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * How many of the auth domains the provider's reachability check answers.
     */
    public static int checkDomainReachability() {
        int count = 0;
        for (String label : AppVerifier.labels) {
            if (request(serverUrl("/ping?name=" + encode(PhoneUtils.xorDecrypt("", label))), null, false) != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * The country code the provider sees this device in, "0" when it cannot be had.
     */
    public static String fetchCountryCode() {
        String code = request(serverUrl("/country"), null, false);
        return code == null || code.trim().length() == 0 ? "0" : code.trim();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Posts the front request (a JSON text) to the provider's front endpoint; the callback gets
     * the answer, whatever its status, or "" when there is none.
     */
    public static class DomainFrontTask extends AsyncTask<String, Void, String> {

        public interface DomainFrontCallback {
            void onFrontResult(String result);
        }

        private final DomainFrontCallback callback;

        public DomainFrontTask(DomainFrontCallback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String result = request(serverUrl("/front"), params[0], true);
            return result == null ? "" : result;
        }

        @Override
        protected void onPostExecute(String result) {
            callback.onFrontResult(result);
        }
    }

    /**
     * Resolves the auth domains through the provider's resolver; the callback gets every IPv4
     * address found, in order.
     */
    public static class DnsResolveTask extends AsyncTask<Void, Void, List<String>> {

        public interface DomainsCallback {
            void onDomainsResolved(List<String> addresses);
        }

        private final DomainsCallback callback;

        public DnsResolveTask(DomainsCallback callback) {
            this.callback = callback;
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            List<String> addresses = new ArrayList<String>();
            for (String label : AppVerifier.labels) {
                String answer = request(serverUrl("/dns?name=" + encode(PhoneUtils.xorDecrypt("", label))), null, false);
                if (answer == null) continue;
                for (String line : answer.split("\\s+")) {
                    if (AuthManager.isValidIpv4(line) && !addresses.contains(line)) {
                        addresses.add(line);
                    }
                }
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(List<String> addresses) {
            callback.onDomainsResolved(addresses);
        }
    }
}

package com.provider.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Properties;

/**
 * Stand-in for the provider's web endpoints, which can't be had here: a small HTTP server on
 * 127.0.0.1 answering from stubs/provider-data.properties. POST /front (front configuration per
 * operator code), GET /balance?pin=, /version, /country, /dns?name=, /ping. start() gives the base
 * URL that the "provider.server" setting takes.
 */
public class ProviderStubServer {

    private static HttpServer server;
    private static Properties data;

    /** Starts the server on a free port (once) and returns its base URL. */
    public static synchronized String start() {
        try {
            if (server == null) {
                data = load();
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/", ProviderStubServer::handle);
                server.start();
            }
            return "http://127.0.0.1:" + server.getAddress().getPort();
        } catch (Exception e) {
            throw new IllegalStateException("stub server: " + e, e);
        }
    }

    /** The data file, found from the working directory (the project or its stubs folder). */
    private static Properties load() throws Exception {
        String dir = System.getProperty("user.dir");
        File file = new File(dir, "stubs/provider-data.properties");
        if (!file.exists()) file = new File(dir, "provider-data.properties");
        Properties props = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            props.load(in);
        }
        return props;
    }

    private static String query(HttpExchange ex, String name) throws Exception {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return "";
        for (String pair : q.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name)) return kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
        }
        return "";
    }

    private static void handle(HttpExchange ex) {
        int status = 200;
        String body;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/front") && ex.getRequestMethod().equals("POST")) {
                body = front(new JSONObject(read(ex.getRequestBody())).optString("opc"));
            } else if (path.equals("/balance")) {
                body = data.getProperty("balance." + query(ex, "pin"));
                if (body == null) {
                    status = 404;
                    body = "No such account";
                }
            } else if (path.equals("/version") || path.equals("/country")) {
                body = data.getProperty(path.substring(1), "");
            } else if (path.equals("/dns")) {
                body = data.getProperty("dns", "").replace(',', '\n');
            } else if (path.equals("/ping")) {
                body = "pong";
            } else {
                status = 404;
                body = "Not found";
            }
        } catch (Exception e) {
            status = 500;
            body = e.toString();
        }
        try {
            byte[] bytes = body.getBytes("UTF-8");
            ex.sendResponseHeaders(status, bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            ex.close();
        }
    }

    /** The front answer of the operator code: its configuration, or status 404 with a message. */
    private static String front(String opc) throws Exception {
        String prefix = "front." + opc + ".";
        JSONObject answer = new JSONObject();
        if (data.getProperty(prefix + "brand") == null) {
            answer.put("status", 404);
            answer.put("message", data.getProperty("front.unknown.message", "Unknown operator"));
            return answer.toString();
        }
        JSONObject vpn = new JSONObject();
        vpn.put("ip", list(prefix + "ip", false));
        vpn.put("udp", list(prefix + "udp", true));
        vpn.put("tcp", list(prefix + "tcp", true));
        vpn.put("tls", list(prefix + "tls", true));
        JSONObject d = new JSONObject();
        d.put("brand", data.getProperty(prefix + "brand"));
        JSONArray footer = new JSONArray();
        for (String f : data.getProperty(prefix + "footer", "").split("\\|")) footer.put(f);
        d.put("footer", footer);
        d.put("vpn", new JSONArray().put(vpn));
        d.put("updateEpoch", Long.parseLong(data.getProperty(prefix + "updateEpoch", "0")));
        answer.put("status", 200);
        answer.put("data", d);
        return answer.toString();
    }

    private static JSONArray list(String key, boolean numbers) throws Exception {
        JSONArray arr = new JSONArray();
        for (String v : data.getProperty(key, "").split(",")) {
            if (v.trim().isEmpty()) continue;
            if (numbers) arr.put(Integer.parseInt(v.trim()));
            else arr.put(v.trim());
        }
        return arr;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
        return buf.toString("UTF-8");
    }
}

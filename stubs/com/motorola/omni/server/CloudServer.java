// Stand-in for the cloud backup and check-in web services (not served here): keeps what is uploaded per user and answers restores from it.
package com.motorola.omni.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloud backup: /v1/omni/<kind>?userid=... where kind is daily, passive, averages, workouts,
 * bests or profile. POST stores the JSON body's fields: a list of records with timeStamp or
 * lastUpdated is merged by that time, anything else is replaced. GET answers the stored fields,
 * lists cut to start_time..end_time when start_time is given and not negative; for workouts it
 * answers only {"numberOfworkouts"}. GET oldest answers the oldest stored daily and workout times.
 * DELETE workouts?timeStamp= drops that workout and the bests it holds. Check-in: POST
 * /v1/cs/checkin keeps the body and answers an empty (default) response message.
 */
public class CloudServer implements HttpHandler {
    private final Map<String, JSONObject> mStore = new HashMap<>();
    private final List<byte[]> mCheckins = new ArrayList<>();
    private HttpServer mServer;

    public static void main(String[] args) throws IOException {
        new CloudServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }

    public void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized List<byte[]> getCheckins() {
        return new ArrayList<>(mCheckins);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream is = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = is.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        int status = 200;
        String answer = "";
        try {
            if (path.equals("/v1/cs/checkin")) {
                mCheckins.add(body.toByteArray());
            } else if (path.startsWith("/v1/omni/") && query.containsKey("userid")) {
                answer = omni(exchange.getRequestMethod(), path.substring(9), query,
                        body.toString("UTF-8"));
            } else {
                status = 404;
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = e.toString();
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        if (bytes.length > 0) {
            OutputStream os = exchange.getResponseBody();
            os.write(bytes);
        }
        exchange.close();
    }

    private String omni(String method, String kind, Map<String, String> query, String body)
            throws JSONException {
        String user = query.get("userid");
        JSONObject stored = stored(user, kind);
        if (method.equals("POST")) {
            JSONObject upload = new JSONObject(body);
            for (Iterator<String> keys = upload.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONArray records = upload.optJSONArray(key);
                JSONArray old = stored.optJSONArray(key);
                if (records != null && old != null && records.length() > 0
                        && time(records.getJSONObject(0)) >= 0) {
                    List<Long> times = new ArrayList<>();
                    for (int i = 0; i < records.length(); i++) {
                        times.add(time(records.getJSONObject(i)));
                    }
                    for (int i = 0; i < old.length(); i++) {
                        if (!times.contains(time(old.getJSONObject(i)))) {
                            records.put(old.getJSONObject(i));
                        }
                    }
                }
                stored.put(key, upload.get(key));
            }
            return "";
        } else if (method.equals("DELETE")) {
            long timeStamp = Long.parseLong(query.get("timeStamp"));
            remove(stored(user, "workouts"), "timeStamp", timeStamp);
            remove(stored(user, "bests"), "workoutTime", timeStamp);
            return "";
        }

        JSONObject answer = new JSONObject();
        if (kind.equals("oldest")) {
            long wellness = oldest(stored(user, "daily"));
            long workout = oldest(stored(user, "workouts"));
            if (wellness >= 0) {
                answer.put("wellnessDataOldTime", wellness);
            }
            if (workout >= 0) {
                answer.put("workoutDataOldTime", workout);
            }
            return answer.toString();
        }
        long start = query.containsKey("start_time") ? Long.parseLong(query.get("start_time")) : -1;
        long end = query.containsKey("end_time") ? Long.parseLong(query.get("end_time")) : Long.MAX_VALUE;
        for (Iterator<String> keys = stored.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONArray records = stored.optJSONArray(key);
            if (records == null || start < 0) {
                answer.put(key, stored.get(key));
            } else {
                JSONArray inRange = new JSONArray();
                for (int i = 0; i < records.length(); i++) {
                    long time = time(records.getJSONObject(i));
                    if (time < 0 || (time >= start && time <= end)) {
                        inRange.put(records.getJSONObject(i));
                    }
                }
                answer.put(key, inRange);
            }
        }
        if (kind.equals("workouts")) {
            JSONArray workouts = answer.optJSONArray("workoutsList");
            return new JSONObject().put("numberOfworkouts", workouts != null ? workouts.length() : 0)
                    .toString();
        }
        return answer.toString();
    }

    private JSONObject stored(String user, String kind) {
        JSONObject stored = mStore.get(user + "/" + kind);
        if (stored == null) {
            stored = new JSONObject();
            mStore.put(user + "/" + kind, stored);
        }
        return stored;
    }

    private static long time(JSONObject record) {
        return record.optLong("timeStamp", record.optLong("lastUpdated", -1));
    }

    private static long oldest(JSONObject stored) throws JSONException {
        long oldest = -1;
        for (Iterator<String> keys = stored.keys(); keys.hasNext(); ) {
            JSONArray records = stored.optJSONArray(keys.next());
            for (int i = 0; records != null && i < records.length(); i++) {
                long time = time(records.getJSONObject(i));
                if (time >= 0 && (oldest < 0 || time < oldest)) {
                    oldest = time;
                }
            }
        }
        return oldest;
    }

    private static void remove(JSONObject stored, String field, long value) throws JSONException {
        for (Iterator<String> keys = stored.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONArray records = stored.optJSONArray(key);
            if (records != null) {
                JSONArray kept = new JSONArray();
                for (int i = 0; i < records.length(); i++) {
                    if (records.getJSONObject(i).optLong(field, -1) != value) {
                        kept.put(records.getJSONObject(i));
                    }
                }
                stored.put(key, kept);
            }
        }
    }
}

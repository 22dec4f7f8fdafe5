// Stand-in for the cloud backup and check-in web services, and for the Fitbit, Strava and workout feedback web services (not served here): keeps what is uploaded and answers reads from it.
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
 * bests or profile. POST stores the JSON body's fields: a list of records with timeStamp,
 * lastUpdated or workoutTime adds or replaces records by that time (an empty list keeps what is
 * stored), anything else is replaced. GET answers the stored fields,
 * lists cut to start_time..end_time when start_time is given and not negative; for workouts it
 * answers only {"numberOfworkouts"}. GET oldest answers the oldest stored daily and workout times.
 * DELETE workouts?timeStamp= drops that workout and the bests it holds. Check-in: POST
 * /v1/cs/checkin keeps the body and answers an empty (default) response message.
 * Workouts restore: a GET of workouts with workout_req_id that finds some writes them as a CSV
 * file into the storage bucket (GET /storage/v1/b/<bucket>/o/<name>, with a Bearer token from
 * POST /token) and queues a push message (omni_type 5) naming it. Notifications: POST
 * /v1/gsa/settings/query answers the push sender id; POST /v1/gns/list/messages answers the
 * queued messages after each anchor; getPushes() gives them as push (GCM) data. Fitbit and
 * Strava: POST /oauth2/token or /oauth/token gives tokens; /1/user/..., /api/v3/... and
 * /oauth/deauthorize need a Bearer token given here (else 401). Tokens are given for a code that
 * GET /oauth2/authorize or /oauth/authorize issued (once; it redirects to the redirect_uri with it
 * and the request's state)
 * or for a refresh token. Any other POST is kept per path as sent (activities and uploads answer
 * 201; getPosts); any other GET answers the last body posted to it.
 * Push sends: POST /v2/gns/devices/messages, see send().
 */
public class CloudServer implements HttpHandler {
    private final Map<String, JSONObject> mStore = new HashMap<>();
    private final List<byte[]> mCheckins = new ArrayList<>();
    private final Map<String, List<byte[]>> mPosts = new HashMap<>();
    private final List<String> mTokens = new ArrayList<>();
    private final Map<String, String> mFiles = new HashMap<>();
    private final List<JSONObject> mMessages = new ArrayList<>();
    /** The messages sent to each device known here: one whose deviceid came with a request. */
    private final Map<String, List<JSONObject>> mInboxes = new HashMap<>();
    /** The app type the backup service pushes under (the app registers it, see CloudUtils). */
    private static final String APP_TYPE = "YOUR_APP_TYPE";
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

    /** The queued messages as the push service delivers them: the "payload" of its data. */
    public synchronized List<String> getPushes() throws JSONException {
        List<String> pushes = new ArrayList<>();
        for (JSONObject message : mMessages) {
            pushes.add(new JSONObject().put("appid", APP_TYPE)
                    .put("messageid", message.getString("notifStoreMessageid"))
                    .put("appPayload", message.getString("payload")).toString());
        }
        return pushes;
    }

    /** The messages sent to a device, oldest first; null for a device not known here. */
    public synchronized List<JSONObject> getInbox(String device) {
        return mInboxes.get(device);
    }

    /** The bodies posted to a path of the fitness, weather and feedback services as sent, oldest first. */
    public synchronized List<byte[]> getPosts(String path) {
        if (!mPosts.containsKey(path)) {
            mPosts.put(path, new ArrayList<byte[]>());
        }
        return mPosts.get(path);
    }

    /** Fitbit and Strava sign-in: an authorization code or a refresh token given here gets new tokens. */
    private String token(String path, Map<String, String> form) throws JSONException {
        if (!mTokens.remove("c" + form.get("code")) && !mTokens.remove("r" + form.get("refresh_token"))) {
            return "{\"errors\":[{\"errorType\":\"invalid_grant\"}]}";
        }
        String access = "a" + System.nanoTime();
        mTokens.add(access);
        mTokens.add("r" + access);
        JSONObject answer = new JSONObject().put("access_token", access)
                .put("refresh_token", access).put("expires_in", 28800);
        if (path.equals("/oauth/token")) {
            answer.put("athlete", new JSONObject().put("firstname", "Strava").put("lastname", "user"));
        }
        return answer.toString();
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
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
        if (query.containsKey("deviceid") && !mInboxes.containsKey(query.get("deviceid"))) {
            mInboxes.put(query.get("deviceid"), new ArrayList<JSONObject>());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream is = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = is.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        bearer = bearer != null ? bearer.substring(bearer.indexOf(' ') + 1) : null;
        int status = 200;
        String answer = "";
        byte[] posted = null;
        try {
            if (path.equals("/v1/cs/checkin")) {
                mCheckins.add(body.toByteArray());
            } else if (path.startsWith("/v1/omni/") && query.containsKey("userid")) {
                answer = omni(exchange.getRequestMethod(), path.substring(9), query,
                        body.toString("UTF-8"));
            } else if (path.equals("/v1/gsa/settings/query")) {
                answer = "{\"error\":\"OK\",\"settings\":{\"blur.service.c2dm.sender\":\"omni-backup\"}}";
            } else if (path.equals("/v1/gns/list/messages")) {
                answer = messages(new JSONObject(body.toString("UTF-8")));
            } else if (path.equals("/v2/gns/devices/messages")) {
                answer = send(new JSONObject(body.toString("UTF-8")));
            } else if (path.equals("/token")) {
                String access = "g" + System.nanoTime();
                mTokens.add(access);
                answer = new JSONObject().put("access_token", access).put("token_type", "Bearer")
                        .put("expires_in", 3600).toString();
            } else if (path.startsWith("/storage/v1/b/") && mTokens.contains(bearer)
                    && mFiles.containsKey(path.substring(path.indexOf("/o/") + 3))) {
                answer = mFiles.get(path.substring(path.indexOf("/o/") + 3));
            } else if (path.equals("/oauth2/authorize") || path.equals("/oauth/authorize")) {
                String code = "k" + System.nanoTime();
                mTokens.add("c" + code);
                exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code
                        + (query.containsKey("state") ? "&state=" + query.get("state") : ""));
                status = 302;
            } else if (path.equals("/oauth2/token") || path.equals("/oauth/token")) {
                answer = token(path, form(body.toString("UTF-8")));
                status = answer.startsWith("{\"errors\"") ? 400 : 200;
            } else if ((path.startsWith("/1/user/") || path.startsWith("/api/v3/")
                    || path.equals("/oauth/deauthorize")) && !mTokens.contains(bearer)) {
                status = 401;
                answer = "{\"errors\":[{\"errorType\":\"invalid_token\"}]}";
            } else if (path.equals("/oauth/deauthorize")) {
                mTokens.remove(bearer);
            } else if (path.endsWith("/profile.json")) {
                answer = "{\"user\":{\"fullName\":\"Fitbit user\"}}";
            } else if (exchange.getRequestMethod().equals("POST")) {
                getPosts(path).add(body.toByteArray());
                status = path.endsWith("/activities.json") || path.startsWith("/api/v3/") ? 201 : 200;
            } else if (mPosts.containsKey(path)) {
                posted = mPosts.get(path).get(mPosts.get(path).size() - 1);
            } else {
                status = 404;
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = e.toString();
        }
        byte[] bytes = posted != null ? posted : answer.getBytes("UTF-8");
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
                if (records != null && old != null && (records.length() == 0
                        || time(records.getJSONObject(0)) >= 0)) {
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
            if (workouts != null && workouts.length() > 0 && query.containsKey("workout_req_id")) {
                restoreFile(user + "_" + query.get("workout_req_id") + ".csv", workouts,
                        query.get("workout_req_id"));
            }
            return new JSONObject().put("numberOfworkouts", workouts != null ? workouts.length() : 0)
                    .toString();
        }
        return answer.toString();
    }

    /**
     * Writes the workouts in the columns the app imports (type, goal, -, lap length, inout,
     * summary with duration and laps, start, key times, gps, and the heart rate, distance, pace
     * and calorie series as rate;"v1,v2,..."), and queues the push that names the file.
     */
    private void restoreFile(String name, JSONArray workouts, String requestId) throws JSONException {
        String[] goals = {"QuickStart", "Time", "Distance", "Calories"};
        StringBuilder csv = new StringBuilder("type,goal,,lap,inout,summary,start,keys,gps,hr,distance,pace,cal\n");
        for (int i = 0; i < workouts.length(); i++) {
            JSONObject w = workouts.getJSONObject(i);
            int goalType = w.optInt("goalType", -1);
            JSONObject summary = new JSONObject(w.optString("summary", "{}"))
                    .put("duration", w.optLong("duration")).put("laps", w.opt("laps"));
            csv.append(w.getInt("type")).append(',')
                    .append(goalType >= 0 && goalType < goals.length ? quoted("{\"" + goals[goalType]
                            + "\":" + w.optInt("goalValue") + ",\"GoalMet\":" + w.optInt("goalMet") + "}") : "")
                    .append(",,").append(w.optInt("lapLength")).append(',').append(w.optInt("inout"))
                    .append(',').append(quoted(summary.toString())).append(',').append(w.getLong("timeStamp"))
                    .append(',').append(quoted(w.optString("keyTimes"))).append(",,");
            for (String plot : new String[] {"plotHR", "plotDistance", "plotPace", "plotCal"}) {
                JSONArray lines = w.optJSONArray(plot);
                StringBuilder series = new StringBuilder();
                for (int j = 0; lines != null && j < lines.length(); j++) {
                    String line = lines.getString(j);
                    series.append(j > 0 ? "," : "").append(line.substring(line.lastIndexOf('|') + 1));
                }
                csv.append(lines != null && lines.length() > 0
                        ? w.optInt("samplingRate") + ";" + quoted(series.toString()) : "")
                        .append(plot.equals("plotCal") ? "\n" : ",");
            }
        }
        mFiles.put(name, csv.toString());
        mMessages.add(new JSONObject().put("notifStoreMessageid", mMessages.size() + 1)
                .put("payload", new JSONObject().put("omni_type", 5).put("wktDataRestoreFileName", name)
                        .put("workout_req_id", requestId).toString()));
    }

    private static String quoted(String field) {
        return "\"" + field.replace("\"", "\"\"") + "\"";
    }

    /** The queued messages after each anchor of the request, for the app types this service uses. */
    private String messages(JSONObject request) throws JSONException {
        JSONArray apps = new JSONArray();
        JSONArray anchors = request.getJSONArray("appidNotifStoreMessageidPageSizeList");
        for (int i = 0; i < anchors.length(); i++) {
            JSONObject anchor = anchors.getJSONObject(i);
            JSONArray messages = new JSONArray();
            for (JSONObject message : mMessages) {
                if (anchor.getString("appid").equals(APP_TYPE)
                        && message.getLong("notifStoreMessageid") > anchor.getLong("notifStoreMessageid")) {
                    messages.put(message);
                }
            }
            apps.put(new JSONObject().put("appid", anchor.getString("appid")).put("more", false)
                    .put("NotificationMessageDetails", messages));
        }
        return new JSONObject().put("code", "OK").put("appidMessageDetails", apps).toString();
    }

    /**
     * Keeps the message for each named device known here and answers OK; when some are unknown,
     * the partial-error code with each device's status (FORBIDDEN for an unknown one).
     */
    private String send(JSONObject request) throws JSONException {
        JSONArray devices = request.getJSONArray("deviceids");
        JSONArray statuses = new JSONArray();
        boolean allKnown = true;
        for (int i = 0; i < devices.length(); i++) {
            String device = devices.getString(i);
            JSONObject status = new JSONObject().put("code", "OK");
            if (mInboxes.containsKey(device)) {
                mInboxes.get(device).add(request);
            } else {
                status.put("code", "FORBIDDEN").put("errorText", "unknown device");
                allKnown = false;
            }
            statuses.put(new JSONObject().put("deviceid", device).put("errors", new JSONArray().put(status)));
        }
        if (allKnown) {
            return new JSONObject().put("code", "OK").toString();
        }
        return new JSONObject().put("code",
                "NOTIFICATION_REQUEST_NOT_SUCCESSFUL_SEE_DEVICE_NOTIFICATION_STATUS_FOR_MORE_INFORMATION")
                .put("deviceNotificationStatus", statuses).toString();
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
        return record.optLong("timeStamp", record.optLong("lastUpdated", record.optLong("workoutTime", -1)));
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

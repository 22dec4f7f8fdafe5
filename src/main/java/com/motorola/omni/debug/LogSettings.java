/*
 * Stores logging sessions, each an id, a log file and a stats string, inside one JSON object that
 * is read from log_settings.json in the app's files directory on first use and then cached in
 * mSettings. Every public method except persist calls ensureLoad first, and getSessions creates
 * the "sessions" array on demand, so callers never see a missing array. addSession and
 * removeSession write the whole object back through persist, while getSession and getAllSessions
 * only read the cached copy.
 */
package com.motorola.omni.debug;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.motorola.omni.common.Feedback;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A type-safe util for persisting log settings to app's private
 * data area in internal storage.
 */
public class LogSettings {
    private static final String TAG = LogSettings.class.getSimpleName();

    /**
     * Represents a logging session.  Contains information about the
     * log file and the log's statistics.
     */
    public static final class Session {
        /**
         * Compared with the stored "id" strings using equals in getSession and removeSession, so
         * it must be non-null when removing.
         */
        public String id;
        public String logFile;
        public String stats;
    }

    private final Context mContext;

    /**
     * Stays null until ensureLoad runs; persist writes nothing while it is null.
     */
    private JSONObject mSettings;

    public LogSettings(Context context) {
        mContext = context;
    }

    /**
     * On API 19 and later the entry is removed in place and the same array is returned; on older
     * versions every other entry is copied into a new array, so callers must use the returned
     * value. Example: removing index 1 from [a, b, c] yields [a, c].
     */
    private static JSONArray removeFromArray(JSONArray jsonArray, int i) throws JSONException {
        if (Build.VERSION.SDK_INT >= 19) {
            jsonArray.remove(i);
        } else {
            JSONArray newArray = new JSONArray();
            int len = jsonArray.length();
            for (int j = 0; j < len; j++) {
                if (i != j) {
                    newArray.put(jsonArray.getJSONObject(j));
                }
            }
            jsonArray = newArray;
        }
        return jsonArray;
    }

    /**
     * No duplicate check is made, so two sessions may share an id, and getSession and
     * removeSession act only on the first one.
     */
    public void addSession(Session session) {
        // Store new session in settings file.
        ensureLoad();
        JSONObject sessionObj = new JSONObject();
        try {
            sessionObj.put("id", session.id);
            sessionObj.put("logFile", session.logFile);
            sessionObj.put("stats", session.stats);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray sessions = getSessions();
        // The array returned by getSessions is the one held inside mSettings, so appending here
        // changes the settings directly before persist writes them.
        sessions.put(sessionObj);
        persist();
    }

    public Session getSession(String id) {
        // Return log file and stats associated with a session ID.
        ensureLoad();
        JSONArray sessions = getSessions();
        int len = sessions.length();
        for (int i = 0; i < len; i++) {
            try {
                JSONObject sessionObj = sessions.getJSONObject(i);
                // The null default keeps entries without an id from matching; the id argument
                // itself must be non-null.
                String foundId = sessionObj.optString("id", null);
                if (id.equals(foundId)) {
                    // Found the session.
                    Session session = new Session();
                    session.id = id;
                    session.logFile = sessionObj.getString("logFile");
                    session.stats = sessionObj.getString("stats");
                    return session;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Stop loop and return null.
                break;
            }
        }
        // ID not found.
        return null;
    }

    public void removeSession(Session s) {
        // Remove all settings associated with this session.
        ensureLoad();
        JSONArray sessions = getSessions();
        int len = sessions.length();
        int idx = -1;
        try {
            for (int i = 0; i < len; i++) {
                JSONObject sessionObj = sessions.getJSONObject(i);
                // Unlike getSession, a missing id reads as an empty string here.
                String id = sessionObj.optString("id");
                if (s.id.equals(id)) {
                    // Found the session.
                    idx = i;
                    break;
                }
            }

            if (idx != -1) {
                // Session found, remove it.
                sessions = removeFromArray(sessions, idx);
                // The array is stored again because the pre-19 path returns a new array that
                // mSettings does not yet hold.
                mSettings.put("sessions", sessions);
                persist();
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to remove a session");
        }
    }

    /**
     * Each entry becomes a new Session; an entry lacking any of the three fields is skipped while
     * the rest are still returned.
     */
    public ArrayList<Session> getAllSessions() {
        // Return all sessions from the settings file.
        ensureLoad();
        ArrayList<Session> sessionList = new ArrayList<>();
        JSONArray sessionArr = getSessions();
        int len = sessionArr.length();
        for (int i = 0; i < len; i++) {
            try {
                JSONObject sessionObj = sessionArr.getJSONObject(i);
                Session session = new Session();
                session.id = sessionObj.getString("id");
                session.logFile = sessionObj.getString("logFile");
                session.stats = sessionObj.getString("stats");
                sessionList.add(session);
            } catch (JSONException e) {
                e.printStackTrace();
                // Skip this entry and continue with the rest.
                continue;
            }
        }
        return sessionList;
    }

    private void ensureSessions() {
        if (!mSettings.has("sessions")) {
            JSONArray json = new JSONArray();
            try {
                mSettings.put("sessions", json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Return the 'sessions' array.
    private JSONArray getSessions() {
        ensureSessions();
        try {
            return mSettings.getJSONArray("sessions");
        } catch (JSONException e) {
            // ensureSessions guarantees the key exists, so this throws only when "sessions" holds
            // something other than an array, such as in a hand-edited file.
            throw new RuntimeException(e);
        }
    }

    /**
     * Serialises the entire settings object and rewrites the file, using the platform default
     * charset.
     */
    public void persist() {
        // Flush to storage.
        if (null != mSettings) {
            File settingsFile = new File(mContext.getFilesDir(), "log_settings.json");
            Feedback.FileUtils.writeFile(settingsFile, mSettings.toString().getBytes());
        }
    }

    // Make sure mSettings is loaded.
    private void ensureLoad() {
        // The file is read only once per instance; later changes to it on disk are not picked up.
        if (null == mSettings) {
            File settingsFile = new File(mContext.getFilesDir(), "log_settings.json");
            String settingsStr = Feedback.FileUtils.readFile(settingsFile);
            if (settingsStr == null) {
                // File doesn't exist yet.
                mSettings = new JSONObject();
            } else {
                try {
                    mSettings = new JSONObject(settingsStr);
                } catch (JSONException e) {
                    // The corrupt contents are replaced by an empty object in memory, and the next
                    // persist overwrites the file with it.
                    Log.e(TAG, "read corrupt settings file, resetting", e);
                    mSettings = new JSONObject();
                }
            }
        }
    }
}

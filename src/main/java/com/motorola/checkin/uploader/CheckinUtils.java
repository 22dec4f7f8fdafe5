/*
 * Builds the explicit intents that start CheckinService for an upload, and holds the uploader's
 * result codes and fast-track kinds.
 */
package com.motorola.checkin.uploader;

import android.content.Context;
import android.content.Intent;

/** Results of the uploader, and requests for a call home sent to CheckinService. */
public final class CheckinUtils {
    static final String ACTION_CALL_HOME = "com.motorola.checkin.uploader.Action.CALL_HOME";
    static final String EXTRA_ID = "id";
    static final String EXTRA_FAST_TRACK = "fastTrackType";

    public enum Error {
        ERROR_OK,
        ERROR_FAIL,
        ERROR_ALREADY,
        ERROR_RADIO,
        ERROR_NO_WS
    }

    public enum FastTrackType {
        DIFS,
        SECRET_CODE
    }

    private CheckinUtils() {
    }

    public static void sendCheckin(Context context, int id) {
        // Starts the service with ACTION_CALL_HOME and the given id.
        context.startService(callHomeIntent(context, id));
    }

    public static void sendFastTrackedCheckin(Context context, int id, FastTrackType type) {
        // The fast-track kind travels as the enum's name, which onStartCommand turns back into the
        // enum with valueOf. Its presence alone selects CALL_HOME_FT.
        context.startService(callHomeIntent(context, id).putExtra(EXTRA_FAST_TRACK, type.name()));
    }

    static Intent callHomeIntent(Context context, int id) {
        // Naming the class makes the intent explicit, so only CheckinService receives it.
        return new Intent(ACTION_CALL_HOME).setClass(context, CheckinService.class)
                .putExtra(EXTRA_ID, id);
    }
}

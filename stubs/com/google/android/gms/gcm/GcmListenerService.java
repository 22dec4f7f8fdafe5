// Stand-in for Google Play services' GcmListenerService (not served here): base of the app's push-message service; whoever
// delivers a push message calls onMessageReceived / onDeletedMessages on it.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    public void onDeletedMessages() {
    }
}

// Stand-in for the Wear support library's WearableActivity (not served here): ambient mode state and callbacks; the host (system or test) calls onEnterAmbient / onUpdateAmbient / onExitAmbient.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {
    private boolean mAmbientEnabled;
    private boolean mAmbient;

    public void setAmbientEnabled() {
        mAmbientEnabled = true;
    }

    public boolean isAmbient() {
        return mAmbient;
    }

    public void onEnterAmbient(Bundle ambientDetails) {
        mAmbient = mAmbientEnabled;
    }

    public void onUpdateAmbient() {
    }

    public void onExitAmbient() {
        mAmbient = false;
    }
}

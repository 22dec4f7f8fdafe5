// Stand-in for the Under Armour SDK client (not served here): a plain sign-in and upload client. It is signed in only after login() was handed an authorization code by the app's sign-in flow (kept in the app's preferences until logout); it calls no server, so the signed-in user has a plain profile; uploads are kept by its WorkoutManager.
package com.ua.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ua.sdk.internal.UaProviderImpl;
import com.ua.sdk.user.User;
import com.ua.sdk.workout.WorkoutManager;

public class Ua {
    private static final String PREFS = "com.ua.sdk.session";
    private static final String KEY_AUTH_CODE = "authorization_code";

    private final SharedPreferences mSession;
    private final WorkoutManager mWorkoutManager;

    private Ua(Context context) {
        mSession = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mWorkoutManager = new WorkoutManager(this);
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    public void login(String authorizationCode, LoginCallback callback) {
        if (TextUtils.isEmpty(authorizationCode)) {
            callback.onLogin(null, new UaException(UaException.Code.NOT_AUTHENTICATED, "No authorization code"));
            return;
        }
        mSession.edit().putString(KEY_AUTH_CODE, authorizationCode).apply();
        callback.onLogin(new User(), null);
    }

    public boolean isAuthenticated() {
        return mSession.contains(KEY_AUTH_CODE);
    }

    public void logout(LogoutCallback callback) {
        mSession.edit().remove(KEY_AUTH_CODE).apply();
        if (callback != null) {
            callback.onLogout(null);
        }
    }

    public WorkoutManager getWorkoutManager() {
        return mWorkoutManager;
    }

    public interface LoginCallback {
        void onLogin(User user, UaException e);
    }

    public interface LogoutCallback {
        void onLogout(UaException e);
    }

    public static class Builder {
        private Context mContext;

        public Builder setClientId(String clientId) {
            return this;
        }

        public Builder setClientSecret(String clientSecret) {
            return this;
        }

        public Builder setContext(Context context) {
            mContext = context;
            return this;
        }

        public Builder setProvider(UaProviderImpl provider) {
            return this;
        }

        public Builder setDebug(boolean debug) {
            return this;
        }

        public Ua build() {
            return new Ua(mContext);
        }
    }
}

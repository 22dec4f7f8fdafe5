// Stand-in for the platform's web-service proxy service (not served here): carries each request (bound, or broadcast to the CCE) to the server at the system property omni.cloud.url (with this device's id where the request asks for it) and answers by callback and/or broadcast.
package com.motorola.blur.service.blur;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.motorola.ccc.cce.CCEUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceProxyService extends Service {
    private static final String TAG = "WebServiceProxy";

    private final Map<String, IMMApiWebServiceCallback> mCallbacks = new ConcurrentHashMap<>();

    private final IMMApiWebService.Stub mBinder = new IMMApiWebService.Stub() {
        @Override
        public boolean wsRequest(final String callerId, String jsonHeader, final byte[] body) {
            final JSONObject request;
            try {
                request = new JSONObject(jsonHeader).getJSONObject("request");
            } catch (JSONException e) {
                return false;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    answer(WebServiceProxyService.this, mCallbacks.get(callerId),
                            request.optString("respondTo", null), request, body);
                }
            }, TAG).start();
            return true;
        }

        @Override
        public void registerCallback(String callerId, IMMApiWebServiceCallback callback) {
            mCallbacks.put(callerId, callback);
        }

        @Override
        public void unregisterCallback(String callerId) {
            mCallbacks.remove(callerId);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * A request the CCE gets as a broadcast (see CCEUtils.sendIntent): answered on the intent's
     * respondTo action.
     */
    public static void request(final Context context, final Intent intent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    answer(context, null, intent.getStringExtra("respondTo"),
                            new JSONObject(intent.getStringExtra("wsRequest")).getJSONObject("request"), null);
                } catch (JSONException e) {
                    Log.e(TAG, "bad request", e);
                }
            }
        }, TAG).start();
    }

    /**
     * The answer is {"response":{statusCode, error, errorText, payload}, "queryParams":{...}}. A
     * "pb" request gets its payload in base64. It goes to the caller's callback, and is broadcast
     * on the respondTo action with the query parameters as extras.
     */
    private static void answer(Context context, IMMApiWebServiceCallback callback, String action,
            JSONObject request, byte[] body) {
        JSONObject queryParams = request.optJSONObject("queryParams");
        JSONObject response = new JSONObject();
        JSONObject wsResponse = new JSONObject();
        try {
            try {
                boolean pb = "pb".equals(request.optString("requestFormat"));
                StringBuilder url = new StringBuilder(
                        System.getProperty("omni.cloud.url", "http://127.0.0.1:8765"))
                        .append('/').append(request.getString("baseUrl"));
                char separator = '?';
                if (queryParams != null) {
                    for (Iterator<String> keys = queryParams.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        url.append(separator).append(URLEncoder.encode(key, "UTF-8")).append('=')
                                .append(URLEncoder.encode(queryParams.getString(key), "UTF-8"));
                        separator = '&';
                    }
                }
                String device = CCEUtils.getDeviceID(context);
                if (request.optBoolean("appendDeviceId") && device != null) {
                    url.append(separator).append("deviceid=").append(URLEncoder.encode(device, "UTF-8"));
                }
                HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
                conn.setRequestMethod(request.optString("httpMethod", "get").toUpperCase(Locale.US));
                JSONObject payload = request.optJSONObject("payload");
                if (body == null && payload != null) {
                    body = payload.getString("data").getBytes("UTF-8");
                }
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type",
                            pb ? "application/x-protobuf" : "application/json");
                    OutputStream os = conn.getOutputStream();
                    os.write(body);
                    os.close();
                }
                int status = conn.getResponseCode();
                InputStream is = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; is != null && (n = is.read(buffer)) > 0; ) {
                    data.write(buffer, 0, n);
                }
                response.put("statusCode", status);
                response.put("error", ErrorTranslator.toErrorCode(status).name());
                response.put("errorText", conn.getResponseMessage());
                response.put("payload", pb ? Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP)
                        : data.toString("UTF-8"));
                conn.disconnect();
            } catch (IOException e) {
                Log.e(TAG, "request failed", e);
                response.put("statusCode", 0);
                response.put("error", ErrorTranslator.toErrorCode(0).name());
                response.put("errorText", e.toString());
            }
            wsResponse.put("response", response);
            wsResponse.put("queryParams", queryParams);
        } catch (JSONException e) {
            Log.e(TAG, "bad request", e);
            return;
        }

        if (callback != null) {
            try {
                callback.wsResponse(wsResponse.toString());
            } catch (RemoteException e) {
                Log.e(TAG, "caller gone", e);
            }
        }
        if (action != null) {
            Intent intent = new Intent(action).setPackage(context.getPackageName());
            intent.putExtra("wsResponse", wsResponse.toString());
            if (queryParams != null) {
                for (Iterator<String> keys = queryParams.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = queryParams.opt(key);
                    if (value instanceof Number) {
                        intent.putExtra(key, ((Number) value).longValue());
                    } else {
                        intent.putExtra(key, String.valueOf(value));
                    }
                }
            }
            context.sendBroadcast(intent);
        }
    }
}

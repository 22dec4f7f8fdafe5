package com.motorola.omni.thirdparty.strava;

/**
 * Interface for capture error and success messages on http requests.
 */
public interface UIResponseListener {

    /**
     * This is invoked when server request is successful.
     */
    void onSuccess(int requestCode);

    /**
     * This is invoked when server request is failed.
     */
    void onFailure(int requestCode, int failureCode, String failureMessage);
}

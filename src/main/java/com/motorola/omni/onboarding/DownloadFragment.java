package com.motorola.omni.onboarding;

/**
 * Onboarding page that sends the user to get the phone app, the same page the onboarding
 * notification shows.
 */
public class DownloadFragment extends NotificationPhoneAppFragment {
}

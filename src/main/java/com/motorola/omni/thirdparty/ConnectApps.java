/*
 * Shows the partner-connection screen as a list of five rows (Fitbit, Strava, MapMy, UA Record and
 * Google Fit) and starts the matching auth activity to connect or disconnect each one. initData
 * rebuilds the shared map from stored auth state, keyed by row position, and FitnessAdapter draws
 * each row from it. The same position numbers drive connectToThirdPartyApps, getLastUpdatedTime,
 * getNetworkConnectMessage and the disconnect switch, so they must stay in step. On each resume
 * the map is rebuilt and compared with the snapshot in prevAppState to check in status changes.
 * The static methods schedule, show and cancel a sign-in reminder notification through
 * AlarmManager and ThirdPartySignInNotificationReceiver.
 */
package com.motorola.omni.thirdparty;

import android.app.AlarmManager;
import android.app.ListFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.omni.AutoRestoreActivity;
import com.motorola.omni.GoogleFitAuthActivity;
import com.motorola.omni.MainActivity;
import com.motorola.omni.R;
import com.motorola.omni.RequestPermissionsActivity;
import com.motorola.omni.RestoreService;
import com.motorola.omni.SettingsManager;
import com.motorola.omni.Utils;
import com.motorola.omni.common.CommonPermissionsUtils;
import com.motorola.omni.thirdparty.fitbit.FitBitAuthActivity;
import com.motorola.omni.thirdparty.strava.StravaAuthenticationActivity;
import com.motorola.omni.thirdparty.ua.UaAuthActivity;

import java.util.Calendar;
import java.util.HashMap;

public class ConnectApps extends ListFragment {
    private static final String TAG = "ConnectApps";
    private FitnessAdapter mAdapter;
    /**
     * Row data keyed by list position 0 to 4; the adapter reads map.get(position), so keys must
     * stay contiguous from 0 and getCount depends on it holding exactly these five entries.
     */
    HashMap<Integer, ConnectAppsData> map = new HashMap<>();
    /**
     * Snapshot of map taken at the end of onResume. Because initData puts new ConnectAppsData
     * objects into map rather than changing the old ones, these entries keep the statuses from the
     * previous resume.
     */
    HashMap<Integer, ConnectAppsData> prevAppState = new HashMap<>();

    /**
     * Returns the stored Google Fit upload account wrapped in the signed_account format, or the
     * stored value unchanged (null or empty) when none is set, so callers test it with
     * TextUtils.isEmpty.
     */
    private static String getGoogleFitAccount(Context context) {
        SettingsManager sm = SettingsManager.getInstance();
        String result = sm.getSettingGoogleFitUploadAccount(context);
        if (!TextUtils.isEmpty(result)) {
            result = String.format(
                            context.getString(R.string.signed_account),
                            result);
        }

        return result;
    }

    /**
     * Returns the formatted Strava account only when Strava is authenticated and a non-empty
     * account name is stored; otherwise null, which hides the account and time lines in the row.
     */
    private static String getStravaAccount(Context context) {
        String result = null;
        if (ThirdPartyUtils.isStravaAuthenticated(context)) {
            String connectedAccount = ThirdPartyUtils.getStravaConnectedAccount(context);
            if (!TextUtils.isEmpty(connectedAccount)) {
                result = String.format(
                            context.getString(R.string.signed_account),
                            connectedAccount);
            }
        }

        return result;
    }

    /**
     * Same pattern as getStravaAccount for the UA account. Both the MapMy and UA Record rows use
     * this one account.
     */
    private static String getUAAccount(Context context) {
        String result = null;
        if (ThirdPartyUtils.isUaAuthenticated(context)) {
            String connectedAccount = ThirdPartyUtils.getUaConnectedAccount(context);
            if (!TextUtils.isEmpty(connectedAccount)) {
                result = String.format(
                        context.getString(R.string.signed_account),
                        connectedAccount);
            }
        }

        return result;
    }

    /**
     * Same pattern as getStravaAccount for the Fitbit account.
     */
    private static String getFitbitAccount(Context context) {
        String result = null;
        if (ThirdPartyUtils.isFitbitAuthenticated(context)) {
            String connectedAccount = ThirdPartyUtils.getFitbitConnectedAccount(context);
            if (!TextUtils.isEmpty(connectedAccount)) {
                result = String.format(
                        context.getString(R.string.signed_account),
                        connectedAccount);
            }
        }

        return result;
    }

    /**
     * Decides once whether a sign-in reminder is needed. If no Google Fit, Strava or UA account is
     * present the reminder alarm is set; otherwise the shown flag is set to true, and every later
     * call returns at once without checking accounts. Fitbit is not part of this check.
     */
    public static void sheduleNotificationTrigeer(Context con, boolean reboot) {
        if (!ThirdPartyUtils.isUserSignedInNotificationShownAlready(con)) {
            if (TextUtils.isEmpty(getGoogleFitAccount(con)) &&
                    TextUtils.isEmpty(getStravaAccount(con)) &&
                    TextUtils.isEmpty(getUAAccount(con))) {
                // no account signed in. Schedule the sign-in reminder
                setNotificationAction(con, reboot);
            } else {
                // user is signed in to some apps. No need of notification
                ThirdPartyUtils.setUserSignedNotificationShown(con, true);
            }
        }
    }

    /**
     * Sets a single alarm that broadcasts the sign-in action to
     * ThirdPartySignInNotificationReceiver. Normally it runs only while no trigger is recorded, so
     * repeated calls do not move the alarm; reboot forces it to run again so the stored time can
     * be re-armed.
     */
    public static void setNotificationAction(Context context, boolean reboot) {
        // The trigger flag set at the end of this method is what blocks a second non-reboot call.
        if (!ThirdPartyUtils.isNotificationTriggerSet(context) || (reboot)) {
            Intent intent = new Intent();
            intent.setAction("com.mot.thirdparty.signin.ACTION");
            intent.setClass(
                    context.getApplicationContext(), ThirdPartySignInNotificationReceiver.class);

            // Request code 0 and flags 0 give the same PendingIntent each time, so a new set call
            // replaces any earlier alarm for it rather than adding another.
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(
                            context, 0, intent, 0);

            AlarmManager trigger =
                    (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Calendar c = Calendar.getInstance();

            // After a reboot the stored time is reused instead of computing a new one, keeping the
            // reminder at its first scheduled moment.
            if (reboot) {
                c.setTimeInMillis(ThirdPartyUtils.getNotificationTriggerTime(context));
            } else {
                // Sets today's clock to 12:00 then adds one day in milliseconds, e.g. a call at
                // 09:30 or at 18:00 on one day both target noon of the next day; that time is
                // saved for the reboot path.
                c.set(Calendar.HOUR_OF_DAY, 12);
                c.set(Calendar.MINUTE, 0);
                c.setTimeInMillis(c.getTimeInMillis() + (1000 * 60 * 60 * 24));
                ThirdPartyUtils.setNotificationTriggerTime(context, c.getTimeInMillis());
            }
            // RTC_WAKEUP uses wall-clock time and wakes the device to deliver the broadcast.
            trigger.set(AlarmManager.RTC_WAKEUP,
                    c.getTimeInMillis(), pendingIntent);

            // Recorded after the alarm is set so later non-reboot calls skip rescheduling.
            ThirdPartyUtils.setNotificationTrigger(context, true);
        }
    }

    /**
     * Posts the sign-in reminder as an auto-cancelling big-text notification with id 1 that opens
     * MainActivity with extra mode_notification set to 1. Any exception while building or posting
     * is caught and dropped, so callers never see a failure.
     */
    public static void showNotification(Context con) {
        try {
            String msgText =  con.getString(R.string.third_party_notification_subtitle);
            NotificationManager notificationManager =
                    (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(con, MainActivity.class);
            intent.putExtra("mode_notification", 1);
            PendingIntent pi = PendingIntent.getActivity(con, 0,
                    intent, 0);
            Notification.Builder builder = new Notification.Builder(con);
            builder.setContentTitle(con.getString(R.string.third_party_notification_title))
                    .setSmallIcon(R.drawable.icon_notification_status_bar_moto_body)
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            Notification notification =
                    new Notification.BigTextStyle(builder).bigText(msgText).build();
            // Id 1 is the same id that cancelNotification clears when this screen opens.
            notificationManager.notify(1, notification);
        } catch (Exception e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Arguments pick the layout mode: mode 0 shows the onboarding title and Done button
        // without a toolbar; missing arguments or any other mode hide those and show a toolbar
        // with a back arrow.
        View settingsView = inflater.inflate(R.layout.connect_apps, container, false);
        Bundle extras = getArguments();
        LinearLayout done_layout = (LinearLayout) settingsView.findViewById(R.id.done_layout);

        // getInt returns 0 when the key is absent, so a bundle without mode also takes the
        // onboarding branch; only a null bundle falls through to the else.
        if ((extras != null) && (extras.getInt("mode") == 0)) {
            View toolBar = (View) settingsView.findViewById(R.id.toolbar);
            toolBar.setVisibility(View.GONE);
            done_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click can arrive after the fragment is detached, when getActivity is
                    // null.
                    if(getActivity() == null)
                        return;
                    Utils.setupCheckinCfg(getActivity().getApplicationContext());
                    Intent intent = new Intent(getActivity(),
                            AutoRestoreActivity.class);
                    // Done goes to AutoRestoreActivity while an auto restore runs, otherwise to
                    // MainActivity; the onboarding activity is then finished so Back does not
                    // return to it.
                    if (!RestoreService.isAutoRestoreInProgress(
                            getActivity().getApplicationContext()))
                        intent = new Intent(getActivity(),
                                MainActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            });

        } else {
            LinearLayout onBoardingLayout = (LinearLayout) settingsView.findViewById(R.id.title_layout);
            done_layout.setVisibility(View.GONE);
            onBoardingLayout.setVisibility(View.GONE);
            setupToolbar(settingsView);
        }
        // The map must be filled before the adapter is created, since getCount and getView read it
        // directly.
        initData();
        // Opening this screen clears any pending sign-in reminder already on display.
        cancelNotification(getActivity().getApplicationContext());
        mAdapter = new FitnessAdapter(getActivity());
        setListAdapter(mAdapter);
        return settingsView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding here picks up connection changes made in the auth activities launched from
        // this screen, then redraws the list.
        initData();
        mAdapter.notifyDataSetChanged();
        // On the first resume the snapshot is empty, so nothing is checked in; later resumes
        // compare against it.
        if (prevAppState.size() > 0)
            doCheckin();
        // Replaces the snapshot with the current entries so the next resume reports only newer
        // changes.
        prevAppState.clear();
        prevAppState.putAll(map);
    }

    /**
     * Sends one checkin per row whose status differs from the snapshot, with the provider's
     * display name and the new status (0, 1 or 2). It relies on both maps holding keys 0 to
     * map.size()-1.
     */
    private void doCheckin() {
        Log.v(TAG, "docheckin");
        for (int i =0; i < map.size(); i++) {
            if (map.get(i).getStatus() != prevAppState.get(i).getStatus()) {
                ConnectAppsData connectAppsData = map.get(i);
                ThirdPartyUtils.checkin(getActivity().getApplicationContext(),
                        getResources().getString(connectAppsData.getProviderName()),
                        connectAppsData.getStatus(), 0);
            }
        }
    }

    private void setupToolbar(View parent) {
        Toolbar toolbar = (Toolbar) parent.findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
        toolbar.setBackground(getResources().getDrawable(R.color.turquoise));
        toolbar.setTitle(R.string.connected_apps);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * Builds one entry per row from current auth state; clearing first means a new map each call
     * while prevAppState keeps the old objects. Status is 0 not connected, 1 connected, 2
     * reconnect needed; every row uses the same error icon for the reconnect marker.
     */
    private void initData() {
        map.clear();
        ConnectAppsData data = new ConnectAppsData();

        data.setDetails(R.drawable.partner_google_fit, R.drawable.icon_share_error,
                getGoogleFitAccount(getActivity().getApplicationContext()), isGoogleFitConnected(),
                R.string.gfit);
        // Google Fit sits at position 4, the last row, though it is built first; insertion order
        // does not matter because rows are looked up by key.
        map.put(4, data);

        ConnectAppsData data1 = new ConnectAppsData();
        data1.setDetails(R.drawable.partner_strava, R.drawable.icon_share_error,
                getStravaAccount(getActivity().getApplicationContext()), isStravaConnected(),
                R.string.strava);
        map.put(1, data1);

        ConnectAppsData data2 = new ConnectAppsData();
        data2.setDetails(R.drawable.partner_mapmy, R.drawable.icon_share_error,
                getUAAccount(getActivity().getApplicationContext()), isUAConnected(),
                R.string.mapmy);
        // MapMy (key 2) and UA Record (key 3) share the UA account and status; they differ only in
        // logo, name and the app type passed to UaAuthActivity.
        map.put(2, data2);

        ConnectAppsData data3 = new ConnectAppsData();
        data3.setDetails(R.drawable.partner_ua_record, R.drawable.icon_share_error,
                getUAAccount(getActivity().getApplicationContext()), isUAConnected(),
                R.string.uarecord);
        map.put(3, data3);

        ConnectAppsData data4 = new ConnectAppsData();
        data4.setDetails(R.drawable.partner_fitbit, R.drawable.icon_share_error,
                getFitbitAccount(getActivity().getApplicationContext()), isFitbitConnected(),
                R.string.fitbit);
        map.put(0, data4);
    }

    /**
     * Google Fit has no reconnect state here: 1 when upload is enabled, else 0.
     */
    private int isGoogleFitConnected() {
        SettingsManager sm = SettingsManager.getInstance();
        return sm.isGoogleFitUploadEnabled(getActivity()) ? 1 : 0;
    }

    /**
     * A pending reconnect wins over authentication, so a provider that is authenticated but needs
     * reconnect reports 2, not 1.
     */
    private int isStravaConnected() {
        return ThirdPartyUtils.isStravaReconnectReqd(getActivity()) ? 2 :
                (ThirdPartyUtils.isStravaAuthenticated(getActivity()) ? 1 : 0);
    }

    private int isUAConnected() {
        return ThirdPartyUtils.isUaReconnectReqd(getActivity()) ? 2 :
                (ThirdPartyUtils.isUaAuthenticated(getActivity()) ? 1 : 0);
    }

    private int isFitbitConnected() {
        return ThirdPartyUtils.isFitbitReconnectReqd(getActivity()) ? 2 :
                (ThirdPartyUtils.isFitbitAuthenticated(getActivity()) ? 1 : 0);
    }

    /**
     * Shows the per-provider could-not-connect toast when offline; otherwise dispatches on the row
     * position, which must match the keys used in initData.
     */
    private void connectToThirdPartyApps(Context con, int position) {
        if (!Utils.isOnline(getActivity())) {
            Toast.makeText(getActivity(), getNetworkConnectMessage(con, position, true),
                    Toast.LENGTH_SHORT).show();
        } else {

            // Position 2 (MapMy) passes UA app type 1 and position 3 (UA Record) passes 0.
            switch (position) {
                case 0:
                    connectFitbit();
                    break;
                case 1:
                    connectStrava();
                    break;
                case 2:
                    connectUA(1);
                    break;
                case 3:
                    connectUA(0);
                    break;
                case 4:
                    connectGoogleFit();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts the Strava auth flow only when not already authenticated; when it is, the call does
     * nothing.
     */
    private void connectStrava() {
        if (!ThirdPartyUtils.isStravaAuthenticated(getActivity())) {
            Intent intent = new Intent(getActivity(),
                    StravaAuthenticationActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Starts the same Strava activity with the disconnect extra, and only when Strava is
     * authenticated.
     */
    private void disConnectStrava() {
        if (ThirdPartyUtils.isStravaAuthenticated(getActivity())) {
            Intent intent = new Intent(getActivity(),
                    StravaAuthenticationActivity.class);
            intent.putExtra("strava_action", "disconnect");
            startActivity(intent);
        }
    }

    /**
     * The is_enable extra tells the next activity to turn Google Fit upload on;
     * disConnectGoogleFit sends false.
     */
    private void connectGoogleFit() {
        Intent intent = new Intent();
        intent.putExtra("is_enable", true);
        // Without the app's permissions the request first goes through RequestPermissionsActivity,
        // carrying the same extra.
        if (!CommonPermissionsUtils.hasPermissions(getActivity()))
            intent.setClass(getActivity(), RequestPermissionsActivity.class);
        else
            intent.setClass(getActivity(), GoogleFitAuthActivity.class);
        startActivity(intent);
    }

    /**
     * Turns the time since syncTime into the largest whole unit. With isDiffVal true it returns
     * that unit's singular or plural string; with false it returns the count as text, but only
     * when it is above 1. Example: 3 h 20 min ago gives diffDays 0, diffHours 3, so updated_hours
     * and "3"; exactly 1 h gives updated_hour and "". Under one second, or a future syncTime, both
     * return "".
     */
    public String getUpdatedTimeString(long syncTime,
            boolean isDiffVal) {
        String val = "";
        long diffVal = 0;

        Calendar c = Calendar.getInstance();
        long diff = c.getTimeInMillis()
                - syncTime;

        long diffSeconds = diff / 1000;
        long diffMinutes = diff / (60 * 1000);
        long diffHours = diff / (60 * 60 * 1000);
        long diffDays = diff / (24 * 60 * 60 * 1000);

        // Checks run from days down to seconds, so the first non-zero unit wins and smaller parts
        // are dropped (e.g. 1 day 23 h shows as 1 day).
        if (diffDays > 0) {
            if (diffDays > 1)
                val = getString(R.string.updated_days);
            else
                val = getString(R.string.updated_day);
            diffVal = diffDays;
        } else if (diffHours > 0) {
            if (diffHours > 1)
                val = getString(R.string.updated_hours);
            else
                val = getString(R.string.updated_hour);
            diffVal = diffHours;
        } else if (diffMinutes > 0) {
            if (diffMinutes > 1)
                val = getString(R.string.updated_minutes);
            else
                val = getString(R.string.updated_minute);
            diffVal = diffMinutes;
        } else if (diffSeconds > 0) {
            if (diffSeconds > 1)
                val = getString(R.string.updated_seconds);
            else
                val = getString(R.string.updated_second);
            diffVal = diffSeconds;
        }
        // A count of 1 is left out on purpose, as the singular unit string stands on its own.
        if (!isDiffVal)  {
            if (diffVal > 1)
                val = String.valueOf(diffVal);
            else
                val = "";
        }
        return val;
    }

    private void disConnectGoogleFit() {
        Intent intent = new Intent();
        intent.putExtra("is_enable", false);
        if (!CommonPermissionsUtils.hasPermissions(getActivity()))
            intent.setClass(getActivity(), RequestPermissionsActivity.class);
        else
            intent.setClass(getActivity(), GoogleFitAuthActivity.class);
        startActivity(intent);
    }

    /**
     * uaApp selects which UA app row asked (1 for MapMy, 0 for UA Record); ua_login_request true
     * asks UaAuthActivity to log in.
     */
    private void connectUA(int uaApp) {
        Intent intent = new Intent(getActivity(),
                UaAuthActivity.class);
        intent.putExtra("ua_login_request", true);
        intent.putExtra("UaAppType", uaApp);
        startActivity(intent);
    }

    /**
     * Same activity with ua_login_request false to log out; unlike Strava and Fitbit it is started
     * without checking the auth state.
     */
    private void disConnectUA (int uaApp) {
        Intent intent = new Intent(getActivity(),
                UaAuthActivity.class);
        intent.putExtra("ua_login_request", false);
        intent.putExtra("UaAppType", uaApp);
        startActivity(intent);
    }

    /**
     * Starts the Fitbit auth flow only when not authenticated; otherwise it does nothing.
     */
    private void connectFitbit() {
        if (!ThirdPartyUtils.isFitbitAuthenticated(getActivity())) {
            Intent intent = new Intent(getActivity(),
                    FitBitAuthActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Starts the Fitbit activity with the disconnect action, only when Fitbit is authenticated.
     */
    private void disConnectFitbit () {
        if (ThirdPartyUtils.isFitbitAuthenticated(getActivity())) {
            Intent intent = new Intent(getActivity(),
                    FitBitAuthActivity.class);
            intent.putExtra("fitbit_action", "fitbit_disconnect");
            startActivity(intent);
        }
    }

    /**
     * Returns the last upload time in ms for a row position, or 0 for an unknown position or a
     * provider that has none; both UA rows (2 and 3) share one UA time.
     */
    public long getLastUpdatedTime(int type) {
        long time = 0;
        switch (type) {
            case 0:
                time = ThirdPartyUtils.getFitbitLatestUploadTime(getActivity());
                break;

            case 4: {
                SettingsManager sm = SettingsManager
                        .getInstance();
                time = sm.getGoogleFitLastUploadedTime(getActivity());
                break;
            }

            case 2:
            case 3: {
                time = ThirdPartyUtils.getUaLatestUploadTime(getActivity());
                break;
            }

            case 1: {
                time = ThirdPartyUtils.getStravaLatestUploadTime(getActivity());
                break;
            }

            default:
                break;
        }

        return time;
    }

    /**
     * Renders the map as list rows. Items have no object or id, since getView reads map by
     * position directly.
     */
    private class FitnessAdapter extends BaseAdapter {
        Context con = null;

        public FitnessAdapter(Context context) {
            con = context;
        }
        public int getCount() {
            return map.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Rows are recycled, so every branch below sets visibility, text, colors, drawables and
         * the click listener each time; leaving one out would show values left over from another
         * provider's row.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) con
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent, so the row's root layout params from XML are not
                // applied.
                v = vi.inflate(R.layout.connect_apps_content, null);
            }
            TextView account = (TextView) v.findViewById(R.id.account);
            TextView time = (TextView) v.findViewById(R.id.time);
            ImageView logo = (ImageView) v.findViewById(R.id.logo);
            ImageView reconnect_icon = (ImageView) v.findViewById(R.id.reconnect_icon);
            Button status = (Button) v.findViewById(R.id.status);
            status.setTransformationMethod(null);

            final ConnectAppsData data = map.get(position);

            // With no account both lines are hidden; with one, the time line appears only when an
            // upload time above 0 exists.
            if (TextUtils.isEmpty(data.getAccount())) {
                account.setVisibility(View.GONE);
                time.setVisibility(View.GONE);
            } else {
                account.setVisibility(View.VISIBLE);
                long updateTime = getLastUpdatedTime(position);

                account.setText(data.getAccount());

                if (updateTime > 0) {
                    time.setVisibility(View.VISIBLE);
                    // Fills updated_time with the count text first and the unit text second, e.g.
                    // "3" and the plural hours string, or "" and the singular one for exactly 1.
                    time.setText(String.format(getString(R.string.updated_time),
                            getUpdatedTimeString(updateTime, false),
                            getUpdatedTimeString(updateTime, true)));
                } else {
                    time.setVisibility(View.GONE);
                }
            }
            logo.setBackgroundResource(data.getLogo());
            reconnect_icon.setBackgroundResource(data.getReconnectIcon());

            // Status 0 shows a Connect button that runs the connect dispatch for this position.
            if (data.getStatus() == 0) {
                reconnect_icon.setVisibility(View.GONE);
                status.setText(getString(R.string.connect_string));
                status.setTextColor(getResources().getColor(R.color.overcast));
                status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                status.setBackgroundResource(
                        R.drawable.button_connect_highlight);
                status.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        connectToThirdPartyApps(con, position);
                    }
                });
            } else if (data.getStatus() == 1) {
                // Status 1 shows a Connected button with a check icon; tapping it disconnects the
                // provider.
                reconnect_icon.setVisibility(View.GONE);
                status.setText(getString(R.string.connected_string));
                status.setTextColor(getResources().getColor(R.color.white));
                status.setBackgroundResource(R.color.blue_background_color);
                status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_check_connected,
                        0, 0, 0);
                status.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Offline taps only show the could-not-disconnect toast for this provider.
                        if (!Utils.isOnline(getActivity()))
                            Toast.makeText(getActivity(), getNetworkConnectMessage(con, position, false),
                                    Toast.LENGTH_SHORT).show();
                        else {
                            switch (position) {
                                case 0:
                                    disConnectFitbit();
                                    break;
                                case 1:
                                    disConnectStrava();
                                    break;
                                case 2:
                                    disConnectUA(1);
                                    break;
                                case 3:
                                    disConnectUA(0);
                                    break;
                                case 4:
                                    disConnectGoogleFit();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
            } else {
                // Any other status (2 from initData) shows the error icon and a Reconnect button
                // that runs the same connect dispatch as status 0.
                reconnect_icon.setVisibility(View.VISIBLE);

                status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                status.setTextColor(getResources().getColor(R.color.overcast));
                status.setText(getString(R.string.reconnect_string));
                status.setBackgroundResource(R.drawable.button_connect_highlight);
                status.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        connectToThirdPartyApps(con, position);
                    }
                });
            }
            return v;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the screen schedules the sign-in reminder if still no account is signed in;
        // false means a fresh noon-next-day time, not the stored one.
        sheduleNotificationTrigeer(getActivity().getApplicationContext(), false);
    }

    /**
     * Picks the connect or disconnect failure text for a row position; an unknown position leaves
     * it null.
     */
    public String getNetworkConnectMessage(Context con, int position, boolean isConnect) {
        String message = null;
        switch (position) {
            case 0:
                if (isConnect)
                    message = con.getString(R.string.fitbit_couldnot_connect);
                else
                    message = con.getString(R.string.fitbit_couldnot_disconnect);
                break;

            case 4: {
                if (isConnect)
                    message = con.getString(R.string.google_couldnot_connect);
                else
                    message = con.getString(R.string.google_couldnot_disconnect);
                break;
            }

            case 1: {
                if (isConnect)
                    message = con.getString(R.string.strava_couldnot_connect);
                else
                    message = con.getString(R.string.strava_couldnot_disconnect);
                break;
            }

            case 2: {
                if (isConnect)
                    message = con.getString(R.string.mapmy_couldnot_connect);
                else
                    message = con.getString(R.string.mapmy_couldnot_disconnect);
                break;
            }
            case 3: {
                if (isConnect)
                    message = con.getString(R.string.ua_couldnot_connect);
                else
                    message = con.getString(R.string.ua_couldnot_disconnect);
                break;
            }
        }

        return message;
    }

    /**
     * Clears notification id 1, the sign-in reminder posted by showNotification.
     */
    public void cancelNotification(Context con) {
        NotificationManager notificationManager =
                (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }
}

/*
 * BcsCore runs the checkin upload cycle. Platform events arrive through handleEvent, which
 * refreshes data sources, reloads config or starts a call-home. A call-home builds a Call from the
 * events and stats of each data source, then marshals and uploads it through the network. status()
 * is the asynchronous upload callback: on success it clears the uploaded data and loops back into
 * doCallHomeCore for the next batch, until no data remains, maxCalls is reached or an error
 * occurs. The shared _request field marks a call-home in flight and is nulled only by
 * cleanupCallHome, which also reports eventDone.
 */
package com.motorola.checkin.uploader;

import android.os.Handler;
import android.os.SystemClock;

import com.motorola.ccc.datausage.DataUsageUtils;
import com.motorola.checkin.api.Checkin;
import com.motorola.data.gcs.protobuf.CheckinProtocol;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/*package*/ final class BcsCore implements IBcsNet.IResultHandler, IBcsPlatform.IEventHandler {
    /**
     * Assigned from the platform in the constructor before registerHandler, so every callback can
     * log.
     */
    private IBcsPlatform.Logger Log;
    private final IBcsPlatform _platform;

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs
     * BcsCore, and mFirstCheckinTask runs on that thread, outside the synchronized methods.
     */
    private Handler _firstCheckinOnBootupHandler = new Handler();
    /**
     * Sends a DIFS fast-tracked checkin when the config flags a needed checkin, otherwise a normal
     * one, and then clears the flag so the next CONFIG event starts from a clean state.
     */
    private Runnable mFirstCheckinTask = new Runnable() {
        public void run() {
            // Delayed first checkin after boot
            Log.d("CWCheckin", "mFirstCheckinTask timed-out - trigger delayed checkin!");

            boolean forcedCheckin = _platform.getConfig().needCheckin();
            if (forcedCheckin) {
                CheckinUtils.sendFastTrackedCheckin(_platform.getAppContext(),
                        0, CheckinUtils.FastTrackType.DIFS);
            } else {
                CheckinUtils.sendCheckin(_platform.getAppContext(), 0);
            }
            _platform.getConfig().clearCheckin();
        }
    };

    /**
     * Non-null from initCheckinRequest until cleanupCallHome, so a second CALL_HOME arriving
     * meanwhile gets ERROR_ALREADY.
     */
    private Call _request;

    /**
     * Registration comes last because events may be delivered as soon as this object is
     * registered, and _platform and Log must already be set by then.
     */
    public BcsCore(IBcsPlatform platform) {
        _platform = platform;
        Log = _platform.getLogger();
        _platform.registerHandler(this);
    }

    /**
     * Both CALL_HOME variants run doPeriodic first so that data sources hold fresh data before
     * events are read for upload.
     */
    @Override
    public synchronized void handleEvent(Event event, int id, CheckinUtils.FastTrackType ftType) {

        switch (event) {
            case CALL_HOME_FT:
                doPeriodic(id);
                doCallHome(id, true, ftType);
                break;

            case CALL_HOME:
                doPeriodic(id);
                doCallHome(id, false, ftType);
                break;

            case PERIODIC:
                doPeriodic(id);
                break;

            case CONFIG:
                doConfig(id);
                // Right after boot the checkin is delayed by 120 seconds instead of sent now.
                // Config changes are still applied, and the checkin flag is left for the delayed
                // checkin to read and clear.
                if (_platform.getConfig().justBooted()) {
                    // reboot
                    startDelayedFirstCheckin((short) 120);
                    // On the boot path config changes are applied now, but the checkin itself
                    // waits for the delayed task, which reads and clears the flag.
                    if (_platform.getConfig().updatedConfig()) {
                        _platform.handleConfigChanges();
                    }
                } else if (_platform.getConfig().updatedConfig()) {
                    // config changed - check in now
                    Log.d("CWCheckin", "BcsCore.handleEvent:CONFIG - config changed - do a checkin.");

                    // The flag is read before handleConfigChanges and cleared only after the
                    // checkin is sent, so the choice of fast-track type reflects this config
                    // update.
                    boolean forcedCheckin = _platform.getConfig().needCheckin();
                    if (forcedCheckin) {
                        CheckinUtils.sendFastTrackedCheckin(_platform.getAppContext(),
                                0, CheckinUtils.FastTrackType.DIFS);
                    } else {
                        CheckinUtils.sendCheckin(_platform.getAppContext(), 0);
                    }
                    _platform.handleConfigChanges();
                    _platform.getConfig().clearCheckin();
                } else {
                    Log.d("CWCheckin", "BcsCore.handleEvent:CONFIG - config did not change, bail out");
                }
                break;

            case PROFILE:
                doProfileUpdate(id);
                break;

            default:
                break;
        }
    }

    /**
     * postDelayed converts seconds to milliseconds, e.g. 120 becomes 120000 ms; it does not remove
     * an earlier post of the same Runnable, so each call schedules one more run.
     */
    private void startDelayedFirstCheckin(final short secs) {
        // Post a one-time checkin after the given number of seconds
        Log.d("CWCheckin", String.format ("BcsCore: startDelayedFirstCheckin(%d secs)", secs));

        _firstCheckinOnBootupHandler.postDelayed(mFirstCheckinTask, secs*1000);
    }

    /**
     * On failure, onCheckinIsDone stores metadata if an earlier upload in this call-home
     * succeeded, then the call-home ends. On success, the uploaded bytes are counted, the batch is
     * removed from the sources and the next batch is attempted.
     */
    @Override
    public synchronized void status(CheckinUtils.Error error) {
        Log.i("CWCheckin", "BcsCore.status() called with error code=" + error);
        if (error != CheckinUtils.Error.ERROR_OK) {
            onCheckinIsDone();
            cleanupCallHome(error);
        } else {
            onUploadSuccess(_currentUploadSize);
            // The count is raised before doCallHomeCore runs again, so the next pass sees a
            // non-zero count and adds no more stats; stats go out only with the first upload.
            _request.incCount();
            _request.clearEvents();
            _request.clearStats();
            doCallHomeCore();
        }
    }

    /**
     * Set in doCallHomeCore just before upload, so status() can add the size of exactly the
     * payload that succeeded.
     */
    private int _currentUploadSize;

    /**
     * Checks run in order: a call-home already in flight, an unusable network, a network busy with
     * no request, and finally the hourly limit. Any failed check reports eventDone without
     * creating a Call.
     */
    private void doCallHome(int id, boolean isFastTracked, CheckinUtils.FastTrackType ftType) {
        if (_request != null) {
            _platform.eventDone(Event.CALL_HOME, id, CheckinUtils.Error.ERROR_ALREADY);
        } else if (!_platform.getNetworkState().isHappy()) {
            _platform.eventDone(Event.CALL_HOME, id, _platform.getNetworkState().why());
        } else if (_platform.getNetwork().inProgress()) {
            Log.wtf("CWCheckin", "BcsCore.doCallHome() - no request, but network in progress");
            _platform.eventDone(Event.CALL_HOME, id, CheckinUtils.Error.ERROR_FAIL);
        } else if ((_platform.getConfig().maxCheckinsPerHour() != 0) &&
                (maxCheckinsPerHourExceeded())) {
            // only apply when not fast tracked or it's DIFS or debug checkins.
            // other fast tracked checkins are always allowed.
            if (!isFastTracked ||
                    ((isFastTracked) && ((ftType == CheckinUtils.FastTrackType.DIFS) ||
                            (ftType == CheckinUtils.FastTrackType.SECRET_CODE)))) {
                Log.i("CWCheckin", "BcsCore.doCallHomeCore: Exceeded maximum number of checkins for one hour. Bailing out");
                _platform.eventDone(Event.CALL_HOME, id, CheckinUtils.Error.ERROR_FAIL);
                return;
            }
            // Fast-tracked checkins other than DIFS and SECRET_CODE bypass the hourly limit. For
            // example, with a limit of 4 and 4 checkins this hour, a DIFS call fails while another
            // fast-track type proceeds. maxCheckinsPerHourExceeded may also have reset the hour
            // window as a side effect.
            initCheckinRequest(id, isFastTracked);
            doCallHomeCore();
        } else {
            initCheckinRequest(id, isFastTracked);
            doCallHomeCore();
        }
    }

    /**
     * The newest-event bound is normally now. After a software update it is the stored SW change
     * time, or on the first call after the upgrade it is the boot time: now minus uptime, e.g.
     * 1,000,000,000 - 300,000 = 999,700,000 ms, which is also stored.
     */
    private void initCheckinRequest(int id, boolean isFastTracked) {
        // set the newest time to now
        long newestTime = new Date().getTime();
        long uptime = SystemClock.elapsedRealtime();

        Log.d("CWCheckin", "doCallHome() rightNow: " + String.valueOf(newestTime)
                + " uptime: " + String.valueOf(uptime));
        if (_platform.getConfig().softwareWasUpdated()) {
            String swChangeTime = _platform.getConfig().getSWChangeTime();
            if (!swChangeTime.equals("0")) {
                // SW was updated before
                newestTime = Long.valueOf(swChangeTime);
            } else {
                // First checkin after a successful upgrade.
                newestTime = newestTime - uptime;
                _platform.getConfig().updateSWChangeTime(newestTime);
            }
            Log.d("CWCheckin", "doCallHome() - adjusting newestTime for upgrade case " +
                    "newestTime: " + newestTime);
        }

        // The per-call event count, size limit and time bound are captured here, so config changes
        // during this call-home do not affect it.
        _request = new Call(id,
                _platform.getConfig().eventsPerCall(),
                _platform.getConfig().maxUploadSize(),
                newestTime, isFastTracked, _platform.getLogger());
    }

    private void doCallHomeCore() {
        // have we hit the maximum number of calls
        if (_request.getCount() >= _platform.getConfig().maxCalls()) {
            Log.d("CWCheckin", "BcsCore.doCallHomeCore: going to stop because we hit max calls...");

            onCheckinIsDone();

            cleanupCallHome(CheckinUtils.Error.ERROR_OK);
        } else {
            // if this toggle is enabled then we have to check to see if we are
            // on wifi network already or not.
            if (_platform.getConfig().uploadCheckinOverWifi()) {
                if (!_platform.getNetworkState().isWifiConnected()) {
                    Log.d("CWCheckin", "BcsCore.doCallHomeCore: Checkin upload over wifi is "
                            + "enabled but we are not on wifi network. "
                            + "Bailing out, not uploading checkin data.");
                    // This path skips onCheckinIsDone, so metadata from uploads that already
                    // succeeded in this call-home is not stored.
                    cleanupCallHome(CheckinUtils.Error.ERROR_FAIL);
                    return;
                }
                Log.d("CWCheckin", "BcsCore.doCallHomeCore: Since checkin upload over wifi is "
                        + "enabled, and we ARE on wifi network, uploading checkin data.");
            }

            // read events for request
            IBcsDS[] dds = _platform.getDataSources();

            // Events are read from every source on each pass, but stats only on the first pass,
            // while the count is still 0.
            for (IBcsDS ds : dds) {
                _request.addEvents(ds);
                if (_request.getCount() == 0) {
                    _request.addStats(ds);
                }
            }

            if (!_request.hasData()) {
                Log.d("CWCheckin", "BcsCore.doCallHomeCore: request has no data");

                // increment number of checkins for last hour
                if ((_request.getCount() > 0) &&
                        (_platform.getConfig().maxCheckinsPerHour() != 0)) {
                    _platform.getConfig().incCheckinsForLastHour();
                }

                onCheckinIsDone();

                cleanupCallHome(CheckinUtils.Error.ERROR_OK);
            } else {
                // if limitRule is enabled and limitRule is exceeded
                // then replace the events and stats with upload limit events
                if (_platform.getConfig().uploadLimitRuleEnabled()) {
                    // limitRuleExceeded may open a new window and return false. When the limit is
                    // exceeded, the gathered data is replaced by each source's UPLOAD_LIMIT
                    // events, and the real events stay in the sources.
                    if (!_platform.getNetworkState().isWifiConnected() && limitRuleExceeded()) {
                        Log.i("CWCheckin", "BcsCore.doCallHomeCore: Checkin UploadLimitRule BLOCKED CHECKIN!");
                        // clear event and stat map
                        _request.clearEventMap();
                        _request.clearStatMap();

                        for (IBcsDS ds : dds) {
                            _request.addEvents(ds,
                                BcsCore.SpecialCheckinType.UPLOAD_LIMIT);
                        }
                    }
                } else {
                    // With the start time 0, the next limitRuleExceeded sees a delta equal to the
                    // current epoch milliseconds, which opens a new window for any shorter period
                    // once the rule is enabled again.
                    _platform.getConfig().updateUploadLimitStartTime(0);
                    _platform.getConfig().updateUploadLimitCurrentUploadedSize(0);
                }

                CheckinUtils.Error error;
                // upload returns at once with a start result; a successful upload is reported
                // later through status(this).
                boolean marshalOk = _platform.getNetwork().marshalRequestData(_request.getEvents(),
                        _request.getStats(), _request.isFastTracked());
                if (marshalOk) {
                    // get the size of the constructed upload before it starts uploading
                    _currentUploadSize = (int) _platform.getNetwork().getCheckinPayloadSize();
                    Log.d("CWCheckin", "BcsCore.doCallHomeCore: bytes attempting to uploaded: " + _currentUploadSize);

                    error = _platform.getNetwork().upload(this);
                } else {
                    error = CheckinUtils.Error.ERROR_FAIL;
                }

                Log.d("CWCheckin", "BcsCore.doCallHomeCore.upload : " + error);
                // Only failures end the call-home here; after ERROR_OK the cycle continues in
                // status().
                if (error != CheckinUtils.Error.ERROR_OK) {
                    cleanupCallHome(error);
                }
            }
        }
    }

    /**
     * _request must be non-null here. Its id and count are read before it is nulled, so the
     * eventDone report and the logged CHECKIN_SUCCESS or CHECKIN_FAILURE event carry the finished
     * request's values.
     */
    private void cleanupCallHome(CheckinUtils.Error error) {
        int id = _request.getId();
        int count = _request.getCount();
        _request = null;

        _platform.eventDone(Event.CALL_HOME, id, error);
        Checkin.logEvent(_platform.getAppContext().getContentResolver(),
                (error == CheckinUtils.Error.ERROR_OK) ? "CHECKIN_SUCCESS" : "CHECKIN_FAILURE",
                "call home count = " + count);
    }

    /**
     * Sources are reconfigured only when update() detected a change; handleEvent reads the same
     * updatedConfig flag afterwards.
     */
    private void doConfig(int id) {
        _platform.getConfig().update();
        // only update the datasources if we detected any config changes
        if (_platform.getConfig().updatedConfig()) {
            // update the datasources
            IBcsDS[] dss = _platform.getDataSources();
            for (IBcsDS ds : dss) {
                ds.configure(_platform.getConfig());
            }
        }
    }

    /**
     * Lets each source refresh its data from the current config, then records data usage stats.
     */
    private void doPeriodic(int id) {
        IBcsDS[] dss = _platform.getDataSources();

        for (IBcsDS ds : dss) {
            ds.update(_platform.getConfig());
        }

        // update datausage stats
        DataUsageUtils.checkinStats(_platform.getAppContext());
    }

    /**
     * Uses a fixed one-hour window. If more than 3600000 ms have passed since the window start, in
     * either direction because of abs, the window and count reset and false is returned. For
     * example, with a start of 10:00, a time of 10:30 and 5 of 5 checkins used, it returns true;
     * at 11:01 it resets.
     */
    private boolean maxCheckinsPerHourExceeded() {
        long currentTime = System.currentTimeMillis();
        long limitRulePeriod = 3600000; // hour in MS
        long delta = Math.abs(currentTime - _platform.getConfig().maxCheckinCounterStartTime());

        // if counter has not been initialized or it is the next hour
        // then reset the current values of max checkin counter
        if (delta > limitRulePeriod) {
            // update counter start time and current # of uploads
            _platform.getConfig().updateMaxCheckinCounterStartTime(currentTime);
            _platform.getConfig().resetCheckinsForLastHour();
        } else if (_platform.getConfig().checkinsInLastHour() >=
                _platform.getConfig().maxCheckinsPerHour()) {
            // exceeded max number of checkins per hour
            return true;
        }
        return false;
    }

    private void doProfileUpdate(int id) {
        // update the datasources
        IBcsDS[] dss = _platform.getDataSources();
        for (IBcsDS ds : dss) {
            ds.configure(_platform.getConfig());
        }
    }

    /**
     * If at least one call succeeded then store the software version, metadata
     * and device properties, and reset the stored SW change time.
     */
    private void onCheckinIsDone() {
        if ((_request != null) && (_request.getCount() > 0)) {
            String version = _platform.getConfig().getSwVersion();
            String metadata = _platform.getNetwork().getMetadataJSON();
            String devInfo = _platform.getNetwork().getDeviceProperties();

            // Any missing value aborts all three stores and leaves the SW change time, so the next
            // call-home still uses the upgrade-adjusted time bound.
            if (version == null || version.length() == 0 ||
                    metadata == null || metadata.length() == 0 ||
                    devInfo == null || devInfo.length() == 0) {
                    Log.e("CWCheckin", "BcsCore.onCheckinIsDone() getting bad values for metadata," +
                                    " devInfo or version. bailing out!");
                    return;
            }
            Log.d("CWCheckin", "BcsCore.onCheckinIsDone - storing the version, metadata and deviceInfo");
            _platform.getConfig().updateLastCheckinSwVersion(version);
            _platform.getConfig().updateLastCheckinMetadata(metadata);
            _platform.getConfig().updateLastCheckinDevProps(devInfo);
            Log.d("CWCheckin", "BcsMMApiWSGpb() updated lastCheckinSwVersion to : "
                    + version);

            // empty out SW_CHANGE_TIME
            _platform.getConfig().updateSWChangeTime(0);
        }
    }

    /**
     * Bytes count against the limit only on mobile with the rule enabled, e.g. 40,000 stored plus
     * 12,000 uploaded stores 52,000; update() then reloads the config so later reads see the new
     * total.
     */
    private void onUploadSuccess(int uploadedSize) {
        int currentUploadedSize = _platform.getConfig().uploadLimitCurrentUploadedSize();
        boolean isLimitRuleEnabled = _platform.getConfig().uploadLimitRuleEnabled();

        // no need to keep track of upload size when we are on wifi network.
        if (_platform.getNetworkState().isWifiConnected()) {
            Log.d("CWCheckin", "BcsCore.onUploadSuccess, WiFi is on, Checkin limit rule is " +
                    "not applied.");
        } else if (isLimitRuleEnabled) {
            // update the stored upload size
            currentUploadedSize = currentUploadedSize + uploadedSize;
            _platform.getConfig().updateUploadLimitCurrentUploadedSize(currentUploadedSize);
            _platform.getConfig().update();
        }
    }

    // only called when the upload limit rule is enabled and wifi is not connected
    private boolean limitRuleExceeded() {
        // read current data limit related values;
        int currentUploadedSize = _platform.getConfig().uploadLimitCurrentUploadedSize();
        long currentTime = System.currentTimeMillis();
        long limitRuleStartTime = _platform.getConfig().uploadLimitRuleStartTime();
        int limitRuleSize = _platform.getConfig().uploadLimitRuleSize();
        int limitRulePeriodInDays = _platform.getConfig().uploadLimitRulePeriod();
        // The 24L forces long arithmetic: 30 days is 2,592,000,000 ms, more than int can hold.
        long limitRulePeriod = limitRulePeriodInDays * 24L * 3600 * 1000; // Period in Days
        boolean gonnaExceedLimit = false;

        long delta = Math.abs(currentTime - limitRuleStartTime);
        // A window that has elapsed is restarted with zero bytes, and that pass is never blocked.
        // Inside the window, blocking needs the stored total to be strictly above the limit, e.g.
        // 52,000 > 50,000; the size of the pending upload is not included.
        if (delta > limitRulePeriod) {
            // set startTime to current time
            limitRuleStartTime = currentTime;
            // update counter start time and current # of uploads
            _platform.getConfig().updateUploadLimitStartTime(limitRuleStartTime);
            _platform.getConfig().updateUploadLimitCurrentUploadedSize(0);
            _platform.getConfig().update();
        } else if (currentUploadedSize > limitRuleSize) {
            //exceeded upload limit for first N days
            gonnaExceedLimit = true;
        }

        return gonnaExceedLimit;
    }

    /**
     * Holds the events and stats of one call home request
     */
    private static final class Call {
        /**
         * The maps are keyed by data source so clearEvents and clearStats can hand each list back
         * to the source it came from.
         */
        private final int _id;
        private final int _maxEvents;
        private final int _maxSize;
        private final boolean _fastTracked;
        private long _startTime;
        private final Map<IBcsDS, IBcsDS.IStatList> _statMap = new HashMap<IBcsDS, IBcsDS.IStatList>();
        private final Map<IBcsDS, IBcsDS.IEventList> _eventMap = new HashMap<IBcsDS, IBcsDS.IEventList>();

        /**
         * The number of successful uploads within this call-home, raised by BcsCore.status().
         */
        private int _count = 0;
        private IBcsPlatform.Logger Log;

        public Call(int id, int events, int size, long newest, boolean fastTracked, IBcsPlatform.Logger logger) {
            Log = logger;
            _id = id;
            _maxEvents = events;
            _maxSize = size;
            _fastTracked = fastTracked;
            _startTime = newest;
            Log.d("CWCheckin", "BcsCore.Call() called with newest time: " + String.valueOf(newest));
        }

        public int getId() {
            return _id;
        }

        public int getCount() {
            return _count;
        }

        public void incCount() {
            _count++;
        }

        public boolean isFastTracked() {
            return _fastTracked;
        }

        /**
         * Asks the source for at most _maxEvents events within _maxSize bytes, between time 0 and
         * _startTime. A null result leaves that source without an entry for this pass.
         */
        public void addEvents(IBcsDS ds) {
            IBcsDS.IEventList lEvents = ds.events(
                _maxEvents,
                _maxSize,
                0, // getOldest
                _startTime);
            if (lEvents == null) {
                Log.e("CWCheckin", "BcsCore.Call.addEvents failed to read events from " + ds.toString());
            } else {
                _eventMap.put(ds, lEvents);
            }
        }

        /**
         * Reads the source's special list for the given type instead of its stored events; it is
         * used only when the upload limit blocks a checkin.
         */
        public void addEvents(IBcsDS ds, BcsCore.SpecialCheckinType ciType) {
            IBcsDS.IEventList lEvents = ds.events(ciType);
            if (lEvents == null) {
                Log.e("CWCheckin", "BcsCore.Call.addEvents(ds, BcsCore.SpecialCheckintype) failed " +
                        "to read events from " + ds.toString());
            } else {
                _eventMap.put(ds, lEvents);
            }
        }

        public void addStats(IBcsDS ds) {
            IBcsDS.IStatList lStats = ds.stats();
            if (lStats == null) {
                Log.e("CWCheckin", "BcsCore.Call.addStats failed to read stats from " + ds.toString());
            } else {
                _statMap.put(ds, lStats);
            }
        }

        /**
         * Each source deletes its events up to the newest timestamp of the uploaded list, then the
         * list's data is dropped, so the next pass reads only newer events.
         */
        public void clearEvents() {
            for (IBcsDS ds : _eventMap.keySet()) {
                ds.clearEvents(_eventMap.get(ds).newest());
                _eventMap.get(ds).clearData();
            }
            _eventMap.clear();
        }

        /**
         * Drops references without telling sources to delete anything, so the events stay stored
         * for a later checkin.
         */
        public void clearEventMap() {
            _eventMap.clear();
        }

        public void clearStats() {
            for (IBcsDS ds : _statMap.keySet()) {
                ds.clearStats(_statMap.get(ds));
            }
            _statMap.clear();
        }

        public void clearStatMap() {
            _statMap.clear();
        }

        /**
         * True if any source contributed at least one event or stat; an empty map of either kind
         * counts as no data.
         */
        public boolean hasData() {
            for (IBcsDS ds : _eventMap.keySet()) {
                Log.v("CWCheckin", ds.toString() + " has " + _eventMap.get(ds).events().size()
                        + " events ");
                if (!_eventMap.get(ds).events().isEmpty())
                    return true;
            }

            for (IBcsDS ds : _statMap.keySet()) {
                Log.v("CWCheckin", ds.toString() + " has " + _statMap.get(ds).stats().size()
                        + " stats ");
                if (!_statMap.get(ds).stats().isEmpty())
                    return true;
            }

            return false;
        }

        /**
         * Flattens the events of all sources into one list, in HashMap iteration order, which has
         * no defined order across sources.
         */
        public List<CheckinProtocol.Event> getEvents() {
            List<CheckinProtocol.Event> out = new LinkedList<CheckinProtocol.Event>();
            for (IBcsDS ds : _eventMap.keySet()) {
                List<CheckinProtocol.Event> el = _eventMap.get(ds).events();
                for (CheckinProtocol.Event e : el) {
                    out.add(e);
                }
            }
            return out;
        }

        public List<CheckinProtocol.Stat> getStats() {
            List<CheckinProtocol.Stat> out = new LinkedList<CheckinProtocol.Stat>();
            for (IBcsDS ds : _statMap.keySet()) {
                List<CheckinProtocol.Stat> sl = _statMap.get(ds).stats();
                for (CheckinProtocol.Stat s : sl) {
                    out.add(s);
                }
            }
            return out;
        }
    }

    /**
     * Selects special event lists that a data source builds in place of its stored events.
     */
    enum SpecialCheckinType {
        UPLOAD_LIMIT
    }
}

/*
 * Declares what an uploader host supplies: nested Logger, IEventHandler and NetworkState types
 * plus accessors for config, data sources and network. registerHandler takes the object that runs
 * each Event, and eventDone receives an event's result.
 */
package com.motorola.checkin.uploader;

import android.content.Context;

/** The host of the uploader: hands BcsCore its settings, data sources and network. */
public interface IBcsPlatform {

    interface Logger {
        void d(String tag, String msg);

        void i(String tag, String msg);

        void v(String tag, String msg);

        void e(String tag, String msg);

        void e(String tag, String msg, Throwable tr);

        void wtf(String tag, String msg);
    }

    interface IEventHandler {
        /**
         * In CheckinService, ftType is null unless the event is CALL_HOME_FT.
         */
        void handleEvent(Event event, int id, CheckinUtils.FastTrackType ftType);
    }

    interface NetworkState {
        /**
         * In CheckinService this is true when the active network is connected.
         */
        boolean isHappy();

        boolean isWifiConnected();

        /** Why the network is not usable. */
        CheckinUtils.Error why();
    }

    IBcsConfig getConfig();

    Context getAppContext();

    Logger getLogger();

    IBcsNet getNetwork();

    NetworkState getNetworkState();

    IBcsDS[] getDataSources();

    /**
     * CheckinService keeps only the handler registered last.
     */
    void registerHandler(IEventHandler handler);

    void eventDone(Event event, int id, CheckinUtils.Error error);

    void handleConfigChanges();
}

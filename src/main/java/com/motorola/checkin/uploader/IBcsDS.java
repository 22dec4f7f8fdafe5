package com.motorola.checkin.uploader;

import com.motorola.data.gcs.protobuf.CheckinProtocol;

import java.util.List;

/** A source of check-in events and stats. */
public interface IBcsDS {

    interface IEventList {
        List<CheckinProtocol.Event> events();

        /** Passed back to clearEvents once the events are uploaded. */
        long newest();

        void clearData();
    }

    interface IStatList {
        List<CheckinProtocol.Stat> stats();
    }

    /** At most maxEvents events of at most maxSize bytes together, from oldest to newest (ms). */
    IEventList events(int maxEvents, int maxSize, long oldest, long newest);

    IEventList events(BcsCore.SpecialCheckinType type);

    IStatList stats();

    void clearEvents(long newest);

    void clearStats(IStatList stats);

    void configure(IBcsConfig config);

    void update(IBcsConfig config);
}

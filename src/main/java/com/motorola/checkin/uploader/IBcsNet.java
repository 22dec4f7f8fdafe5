package com.motorola.checkin.uploader;

import com.motorola.data.gcs.protobuf.CheckinProtocol;

import java.util.List;

/** Sends one marshalled request at a time to the check-in server. */
public interface IBcsNet {

    interface IResultHandler {
        void status(CheckinUtils.Error error);
    }

    long getCheckinPayloadSize();

    boolean inProgress();

    boolean hasCreds();

    String getMetadataJSON();

    String getDeviceProperties();

    boolean marshalRequestData(List<CheckinProtocol.Event> events, List<CheckinProtocol.Stat> stats,
            boolean fastTrack);

    /** ERROR_OK means the request is on its way; its outcome goes to the handler. */
    CheckinUtils.Error upload(IResultHandler handler);
}

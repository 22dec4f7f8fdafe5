/*
 * Writes one workout to a FIT activity file in the app's files directory, named from the workout
 * id. It builds a FitnessData view of the workout, then encodes a file-id message, one session
 * message, and the chronological event and record messages, in that order. It returns the file, or
 * null when the FIT encoder throws.
 */
package com.motorola.omni.thirdparty.strava.fit;

import android.content.Context;
import android.util.Log;

import com.garmin.fit.DateTime;
import com.garmin.fit.EventMesg;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.motorola.omni.Database;
import com.motorola.omni.common.fitness.WorkOutsDBObject;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class FitGenerator {
    private static final String LOGTAG = FitGenerator.class.getSimpleName();

    public static File generateFitActivityFile(Context context, WorkOutsDBObject workOutsDBObject) {
        Database.getInstance(context);
        File fitFile;
        FitnessData workOutData = new FitnessData(workOutsDBObject, context);

        // A rerun for the same workout id uses the same path; for example, id 42 gives
        // Activity_42.fit under the files directory.
        String filePath = context.getFilesDir() + "/" + "Activity" + "_" + workOutsDBObject.id + ".fit";
        fitFile = new File(filePath);
        FileEncoder encoder = null;
        // encoder is set to null only after a successful close, so the finally block can tell
        // success from failure. On any exception, including ones not caught here, it closes the
        // encoder and deletes the partial file.
        try {
            encoder = new FileEncoder(fitFile);
            writeFileIDData(encoder, com.garmin.fit.File.ACTIVITY);
            writeSessionData(encoder, workOutData.generateSessionData());
            writeChrnologicalData(encoder, workOutData.generateChronologicalData());
            encoder.close();
            encoder = null;
        } catch (FitRuntimeException e) {
            System.err.println("Error opening file " + filePath + ".fit");
            fitFile = null;
        } finally {
            if (encoder != null) {
                try {
                    encoder.close();
                } catch (RuntimeException closeError) {
                    Log.e(LOGTAG, "Error closing file " + filePath, closeError);
                }
                new File(filePath).delete();
            }
        }
        return fitFile;
    }

    private static void writeFileIDData(FileEncoder encoder, com.garmin.fit.File fileType) {
        Calendar calendar = Calendar.getInstance();
        FileIdMesg fileIdMesg = new FileIdMesg();
        // The creation time is the moment of encoding, not the workout start.
        fileIdMesg.setTimeCreated(new DateTime(calendar.getTime()));
        fileIdMesg.setType(fileType);
        encoder.write(fileIdMesg);
    }

    private static void writeSessionData(FileEncoder encoder, FitnessData.SessionData sessionData) {
        // A null session skips the session message, but the rest of the file is still written.
        if (sessionData == null) {
            Log.e(LOGTAG, "!!!!writeSessionData | sessionData is null!!!!");
            return;
        }
        SessionMesg sessionMesg = new SessionMesg();
        sessionMesg.setSport(sessionData.getSport());
        sessionMesg.setTotalElapsedTime(sessionData.getElapsedTime());
        sessionMesg.setTotalTimerTime(sessionData.getTimerTime());
        sessionMesg.setTotalDistance(sessionData.getDistance());
        encoder.write(sessionMesg);
    }

    private static void writeRecordsData(FileEncoder encoder, FitnessData.RecordData recordData) {
        RecordMesg recordMesg = new RecordMesg();
        recordMesg.setTimestamp(recordData.getDateTime());
        // Zero means no GPS point matched this sample, so the position fields are left unset; a
        // coordinate that is exactly zero is dropped the same way.
        if (recordData.getLat() != 0) {
            recordMesg.setPositionLat(recordData.getLat());
        }
        if (recordData.getLongi() != 0) {
            recordMesg.setPositionLong(recordData.getLongi());
        }
        recordMesg.setHeartRate(recordData.getHeartRate());
        recordMesg.setDistance(recordData.getDistance());
        encoder.write(recordMesg);
    }

    private static void writeEventsData(FileEncoder encoder, FitnessData.EventData eventData) {
        EventMesg evntMsg = new EventMesg();
        evntMsg.setTimestamp(eventData.getDateTime());
        evntMsg.setEvent(eventData.getEvent());
        evntMsg.setEventType(eventData.getEventType());
        encoder.write(evntMsg);
    }

    private static void writeChrnologicalData(FileEncoder encoder, List<FitnessData.ChronologicalData> chronologicalDataList) {
        // FitnessData returns null when the workout has no distance plot; the file then holds only
        // the file-id and session messages.
        if (chronologicalDataList == null || chronologicalDataList.isEmpty()) {
            Log.e(LOGTAG, "!!!!writeChrnologicalData | Chronological Data is null !!!!");
            return;
        }
        // List order is kept, so each STOP event follows the records of its segment.
        for (FitnessData.ChronologicalData chronologicalData : chronologicalDataList) {
            if (chronologicalData instanceof FitnessData.EventData) {
                writeEventsData(encoder, (FitnessData.EventData) chronologicalData);
            } else if (chronologicalData instanceof FitnessData.RecordData) {
                writeRecordsData(encoder, (FitnessData.RecordData) chronologicalData);
            }

        }
    }
}

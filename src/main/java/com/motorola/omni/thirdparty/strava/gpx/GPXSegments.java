/*
 * Builds the GPX XML body of a workout as plain strings. MetaData renders a metadata block stamped
 * with the current time. Track renders one trk element holding a single trkseg, getting its points
 * from FitnessData and writing each with lat/lon attributes, a time element and gpxtpx extensions
 * for heart rate and distance. Both inner classes use the shared addZLiteral so that every
 * timestamp ends in "Z".
 */
package com.motorola.omni.thirdparty.strava.gpx;

import android.content.Context;

import com.motorola.omni.common.fitness.WorkOutsDBObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class GPXSegments {

    WorkOutsDBObject mWorkOutsDBObject = null;
    Context mContext = null;


    public GPXSegments (WorkOutsDBObject woInfo, Context c){
        mWorkOutsDBObject = woInfo;
        mContext = c;
    }

    // GPX expects a "Z" suffix for UTC instead of "+0000"
    String addZLiteral(String in) {
        // Every "+0000" is replaced, e.g. "...T12:00:00+0000" becomes "...T12:00:00Z"; other
        // offsets are left as is, but both formatters here use UTC.
        String out = in.replace("+0000", "Z");
        return out;
    }

    /**
     * Inner (non-static) class, so it needs an enclosing GPXSegments instance to reach
     * addZLiteral.
     */
    class MetaData{

        String getMetaData(){
            String metaData =
                    "<metadata>\n" +
                            getMetaDataTime() +
                            "</metadata>\n";
            return metaData;
        }

        private String getMetaDataTime(){

            // Uses the same pattern and UTC zone as FitnessData so that addZLiteral matches; the
            // stamp is the moment of export, not of the workout.
            DateFormat dateFormatISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            dateFormatISO.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar calendar = Calendar.getInstance();
            Date dateISO = new Date(calendar.getTimeInMillis());
            String isoTime = dateFormatISO.format(dateISO);
            isoTime = addZLiteral(isoTime);

            String metaDataTime = "<time>" + isoTime + "</time>\n";

            return metaDataTime;
        }
    }

    /**
     * Inner class that reads the enclosing mWorkOutsDBObject and mContext to render the track.
     */
    class Track{
        String getTrack(){
            String track =
                    "<trk>\n" +
                            getTrackName() +
                            getTrackSegment() +
                            "</trk>\n";
            return track;
        }

        private String getTrackName(){
            // Returning an empty string means no name element is written.
            return "";
        }

        private String getTrackSegment(){
            // A blank line is added after the points, and an empty segment is still written when
            // there are no points.
            String trackSegment =
                    "<trkseg>\n" +
                            getTrackPoints() + "\n" +
                            "</trkseg>\n";
            return trackSegment;
        }

        private String getTrackPoints(){
            String trackPoints = "";
            // A null record yields no points instead of building FitnessData.
            if (null == mWorkOutsDBObject){
                return trackPoints;
            }

            // FitnessData is rebuilt and all plots are parsed again on each call.
            FitnessData fitnessData = new FitnessData(mWorkOutsDBObject, mContext);
            StringBuilder trackPointsSb = new StringBuilder();
            ArrayList<FitnessData.TrackPoint> trackPointsArrayList = fitnessData.getTrackPoints();

            for (FitnessData.TrackPoint trackPoint : trackPointsArrayList) {
                String trackPointStr = getTrackPointString(trackPoint);
                trackPointsSb.append(trackPointStr);
            }
            trackPoints = trackPointsSb.toString();

            return trackPoints;
        }

        private String getTrackPointString(FitnessData.TrackPoint trackPoint){
            // Coordinates are concatenated from doubles; points without a GPS fix are written as
            // lat="0.0" lon="0.0".
            String trackPointString = "<trkpt" + " " + "lat=" + "\"" + trackPoint.getLat() + "\"" + " " + "lon=" + "\"" + trackPoint.getLongi() + "\"" + ">" + "\n" +
                    getGPXDateTime(trackPoint.getDateTime()) +
                    getExtensionData(trackPoint) +
                    "</trkpt>\n";
            return trackPointString;
        }

        private String getGPXDateTime(String dateTime){
            // The input is already UTC text from FitnessData, so only the offset suffix changes
            // here.
            String trackPointTime = "<time>" + addZLiteral(dateTime) + "</time>\n";
            return trackPointTime;
        }

        private String getExtensionData(FitnessData.TrackPoint trackPoint){
            String extensionStr =
                    "<extensions>\n" +
                            getTrackPointExtensionData(trackPoint) +
                            "</extensions>\n";
            return extensionStr;
        }

        private String getTrackPointExtensionData(FitnessData.TrackPoint trackPoint){
            String extStr =
                    "<gpxtpx:TrackPointExtension>\n" +
                            getTrackPtExtHR(trackPoint.getHeartRate()) +
                            getTrackPtExtDistance(trackPoint.getDistance()) +
                            "</gpxtpx:TrackPointExtension>\n";
            return extStr;
        }

        private String getTrackPtExtHR(int heartRate){
            // 0 is FitnessData's marker for no reading, so the hr element is omitted rather than
            // written as 0.
            if (heartRate == 0){
                return "";
            }
            String extStr =	"<gpxtpx:hr>" + heartRate + "</gpxtpx:hr>\n";
            return extStr;
        }

        private String getTrackPtExtDistance(float distance){
            // The float is written with Java's default text form, e.g. 12.5f gives "12.5", in
            // whatever units the stored plot used.
            String extStr =	"<gpxtpx:distance>" + distance + "</gpxtpx:distance>\n";
            return extStr;
        }
    }
}

// Stand-in for the Under Armour SDK's WorkoutBuilder (not served here): records every field and time-series event it is given into the Workout it builds.
package com.ua.sdk.workout;

import com.ua.sdk.activitytype.ActivityTypeRef;
import com.ua.sdk.privacy.Privacy;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class WorkoutBuilder {
    private final Map<String, Object> mFields = new HashMap<String, Object>();

    WorkoutBuilder() {
    }

    private WorkoutBuilder set(String field, Object value) {
        mFields.put(field, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    private WorkoutBuilder add(String series, Object... event) {
        List<Object[]> events = (List<Object[]>) mFields.get(series);
        if (events == null) {
            events = new ArrayList<Object[]>();
            mFields.put(series, events);
        }
        events.add(event);
        return this;
    }

    public WorkoutBuilder setName(String name) { return set("name", name); }
    public WorkoutBuilder setNotes(String notes) { return set("notes", notes); }
    public WorkoutBuilder setCreateTime(Date date) { return set("createTime", date); }
    public WorkoutBuilder setStartTime(Date date) { return set("startTime", date); }
    public WorkoutBuilder setTimeZone(TimeZone timeZone) { return set("timeZone", timeZone); }
    public WorkoutBuilder setSource(String source) { return set("source", source); }
    public WorkoutBuilder setPrivacy(Privacy.Level level) { return set("privacy", level); }
    public WorkoutBuilder setActivityType(ActivityTypeRef ref) { return set("activityType", ref); }
    public WorkoutBuilder setTotalTime(Double active, Double total) { return set("totalTime", new Double[] {active, total}); }
    public WorkoutBuilder setStepsTotal(int steps) { return set("stepsTotal", steps); }
    public WorkoutBuilder setTotalDistance(double meters) { return set("totalDistance", meters); }
    public WorkoutBuilder setMetabolicEnergyTotal(Double joules) { return set("metabolicEnergyTotal", joules); }
    public WorkoutBuilder setHeartRateAggregates(int max, int min, int avg) { return set("heartRateAggregates", new int[] {max, min, avg}); }
    public WorkoutBuilder setSpeedAggregates(double max, double min, double avg) { return set("speedAggregates", new double[] {max, min, avg}); }

    public WorkoutBuilder addTimerStopEvent(Double offset, Double duration) { return add("timerStopEvents", offset, duration); }
    public WorkoutBuilder addStepsEvent(Double offset, int steps) { return add("stepsEvents", offset, steps); }
    public WorkoutBuilder addDistanceEvent(Double offset, double distance) { return add("distanceEvents", offset, distance); }
    public WorkoutBuilder addSpeedEvent(Double offset, double speed) { return add("speedEvents", offset, speed); }
    public WorkoutBuilder addHeartRateEvent(Double offset, int bpm) { return add("heartRateEvents", offset, bpm); }
    public WorkoutBuilder addPositionEvent(Double offset, double elevation, double lat, double lng) { return add("positionEvents", offset, elevation, lat, lng); }

    public Workout build() {
        return new Workout(new HashMap<String, Object>(mFields));
    }
}

// Stand-in for the Under Armour SDK's Workout (not served here): the fields and time series a WorkoutBuilder was given.
package com.ua.sdk.workout;

import java.util.Map;

public class Workout {
    private final Map<String, Object> mFields;

    Workout(Map<String, Object> fields) {
        mFields = fields;
    }

    /** A field by its builder name ("name", "startTime", ...), or a time series ("heartRateEvents", ...) as a List of Object[]. */
    public Object get(String field) {
        return mFields.get(field);
    }
}

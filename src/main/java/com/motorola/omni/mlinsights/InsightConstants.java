/*
 * Holds the shared flags, date pattern and enum vocabularies used by the check-in and insight
 * services. The insight code builds data tags, preference keys and suffix tests from these enum
 * names, so renaming a constant changes the tags and keys built from it.
 */
package com.motorola.omni.mlinsights;

/**
 * Constants used for insight generation.
 *
 */
public class InsightConstants {

    public static final Boolean IS_SLEEP_CHECKIN_ENABLED = Boolean.FALSE;
    public static final Boolean IS_MORNING_CHECKIN_ENABLED = Boolean.FALSE;
    public static final Boolean IS_AFTERNOON_CHECKIN_ENABLED = Boolean.FALSE;
    public static final Boolean IS_EVENING_CHECKIN_ENABLED = Boolean.FALSE;
    public static final Boolean IS_INSIGHT_GENERATION_ENABLED = Boolean.TRUE;

    /**
     * Not final; insightGeneration reads it for each pending day to decide whether updateStreak
     * runs, while frequency counting runs regardless.
     */
    public static boolean isStreaksSupported = true;

    /**
     * SimpleDateFormat pattern for the day strings kept in the waiting list and the frequency
     * sets; zero-padded fields make string order match date order, which the sorted waiting list
     * relies on.
     */
    public static String YYYY_MM_DD = "yyyy-MM-dd";

    public static String NEWLINE_CHAR = "\n";

    public enum RawValueName {
        SLEEP_ST,
        SLEEP_ET,
        SLEEP_QUALITY,
        SLEEP_REST,

        NUT_QUANTITY,
        NUT_HEALTH,
        NUT_PREP,
        NUT_SAT,

        NUT_CONS,
        NUT_TIMING,

        ENERGY,
        MOOD,
        STRESS,
        BUSYNESS,

        ACTIVE,
        WORKOUT,

        STEPS,
        CAL,
        HM,
        TEMP,
        FEEL,
        CODE,
        HU,
        PR,
        UV,
        PREC
    }

    public enum Mood {
        OVERJOYED,
        EXCITED,
        HAPPY,
        CONTENT,
        CALM,
        NEUTRAL,
        SAD,
        DEPRESSED,
        ANXIOUS,
        IRRITATED,
        ANGRY
    }

    public enum InsightValueType {
        BINARY,
        LEVEL,
        MOOD,
        RANGE,
        VALUE,
        WEATHER
    }

    public enum InsightValueBinary {
        YES,
        NO
    }

    public enum InsightValueLevel {
        HIGH,
        MID,
        LOW
    }

    public enum InsightValueMood {
        POSITIVE_AROUSAL,
        POSITIVE_CALM,
        NEUTRAL,
        NEGATIVE_CALM,
        NEGATIVE_AROUSAL
    }

    public enum InsightValueRange {
        HIGHER,
        INBETWEEN,
        LOWER
    }

    public enum InsightValueWeather {
        SUNNY,
        CLOUDY,
        RAINY,
        SNOWY
    }

    public enum DateFeature {
        TIMESTAMP,
        DAY_OF_WEEK,
        WEEKDAY,
        SUNDAY,
        SATURDAY
    }

    public enum SleepFeature {
        SLEEP_ST,
        SLEEP_ET,
        SLEEP_DUR,
        SLEEP_QUALITY,
        SLEEP_REST
    }

    public enum WellBeingFeature {
        NUT_QUANTITY,
        NUT_HEALTH,
        NUT_PREP,
        NUT_SAT,

        ENERGY,
        MOOD,
        STRESS,
        BUSYNESS
    }

    public enum NutritionFeature {
        NUT_CONS,
        NUT_TIMING
    }

    public enum ActivityFeature {
        ACTIVE,
        WORKOUT
    }

    /**
     * Features whose names end in STEPS, CAL or HM are scored as a RANGE against the matching
     * wellness goal; a name ending in DIST takes the generic name-based path.
     */
    public enum SensorFeature {
        STEPS,
        CAL,
        HM,
        DIST
    }

    public enum JSONResponse {
        value,
        ts
    }

    /**
     * The insight code passes name() of these constants as data tags, with EOD used for end-of-day
     * sensor reads; each constant also stores a priority from 1 to 5 in declaration order.
     */
    public enum SurveyTime {
        S(1),
        M(2),
        A(3),
        E(4),
        EOD(5);

        private int priority;

        SurveyTime(int priority) {
            this.priority = priority;
        }
    }
}

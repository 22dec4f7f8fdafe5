/*
 * Holds one mutable JSON object that callers fill and read through obj(), offers an enum of field
 * names to use as its keys, and renders the object as JSON indented by two spaces.
 */
package com.motorola.omni.mlinsights.model;

import org.json.JSONObject;

public class AccuWeatherModel {
    private static final String LOGTAG = AccuWeatherModel.class.getSimpleName();

    private JSONObject mObj = new JSONObject();

    public JSONObject obj() {
        return mObj;
    }

    /**
     * Gives null rather than text when indented serialization throws, because the exception is
     * swallowed.
     */
    @Override public String toString() {
        String str = null;

        try {
            str = mObj.toString(2);
        } catch (Exception e) {
        }

        return str;
    }

    public enum Key {
        CURRENT_TEMP("Temperature"),
        REALFEEL_TEMP("RealFeelTemperature"),
        WEATHER_CODE("WeatherIcon"),
        PRECIPITATION("Precipitation"),
        PRECIPITATION_SUMMARY("PrecipitationSummary"),
        RELATIVE_HUMIDITY("RelativeHumidity"),
        PRESSURE("Pressure"),
        UVINDEX("UVIndex"),
        IMPERIAL_UNIT("Imperial"),
        VALUE("Value");

        private String keyName;

        Key(String key) {
            this.keyName = key;
        }

        public String getKeyName() {
            return keyName;
        }
    }
}

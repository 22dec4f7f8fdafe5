/*
 * Assembles AccuWeather URLs for a geoposition-to-location lookup and for current conditions,
 * hands each to processGetRequest, and parses any non-empty body that comes back.
 * getLocationFromGeocode yields a location key string, which getCurrentWeather splices into the
 * currentconditions path. getCurrentWeather writes its readings into a JSONObject the caller
 * supplies, keyed by the AccuWeatherModel.Key constant names. Both methods ask for the device's
 * default language.
 */
package com.motorola.omni.mlinsights.weather;

import android.util.Log;

import com.motorola.omni.mlinsights.model.AccuWeatherModel;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds AccuWeather API requests and parses the JSON responses into weather values.
 */
public class WeatherFetch {

    public static String processGetRequest(String url) throws UnsupportedEncodingException {
        String stringResponse = null;
        // Only literal spaces are percent-encoded; every other character in the URL is passed on
        // as given.
        if (url.contains(" ")) {
            url = url.replace(" ", "%20");
        }
        return stringResponse;
    }
    private static final String LOGTAG = WeatherFetch.class.getSimpleName();

    public String getLocationFromGeocode(String location) {
        // There are three outcomes: the parsed Key string on success, an empty string when the
        // response is null or empty, and null when JSON parsing fails, because the catch leaves
        // cityCode at its initial value.
        String cityCode = null;
        try {
            String url = "https://api.accuweather.com/locations/v1/cities/geoposition/search.json?q="
                    + location + "&apikey=" +""
                    + "&language=" + Locale.getDefault().getLanguage();
            String locationResponse = processGetRequest(url);
            if (locationResponse != null && !locationResponse.isEmpty()) {
                // The response is read as a single JSON object and only its Key member is used; a
                // missing Key throws JSONException and so yields null.
                cityCode = new JSONObject(locationResponse).getString("Key");
            } else {
                cityCode = "";
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.e(LOGTAG, "Exception in getting city code", e);
        }
        return cityCode;
    }

    public void getCurrentWeather(String cityCode, JSONObject weather) {
       try {
            String url = "https://api.accuweather.com/currentconditions/v1/"
                    + cityCode + ".json?apikey=" + "&language=" + Locale.getDefault().getLanguage()
                    +"&details=true";
            String weatherResponse = processGetRequest(url);
            if (weatherResponse != null && !weatherResponse.isEmpty()) {
                // The current-conditions body is a JSON array; only its first element is read.
                JSONObject currentWeatherJsonObj = new JSONArray(weatherResponse).optJSONObject(0);
                // Nested members are read through optJSONObject, which returns null when a member
                // is missing or not an object, so the chained getInt then throws
                // NullPointerException. That, or any JSONException from getInt, ends the method
                // through the catches below. Because the puts run in order, weather may already
                // hold the earlier readings when a later one fails.
                weather.put(AccuWeatherModel.Key.CURRENT_TEMP.name(),
                        currentWeatherJsonObj.optJSONObject(AccuWeatherModel.Key.CURRENT_TEMP.getKeyName())
                                .optJSONObject(AccuWeatherModel.Key.IMPERIAL_UNIT.getKeyName())
                                .getInt(AccuWeatherModel.Key.VALUE.getKeyName()));
                weather.put(AccuWeatherModel.Key.REALFEEL_TEMP.name(),
                        currentWeatherJsonObj.
                                optJSONObject(AccuWeatherModel.Key.REALFEEL_TEMP.getKeyName())
                                .optJSONObject(AccuWeatherModel.Key.IMPERIAL_UNIT.getKeyName())
                                .getInt(AccuWeatherModel.Key.VALUE.getKeyName()));
                weather.put(AccuWeatherModel.Key.WEATHER_CODE.name(),
                        currentWeatherJsonObj.getInt(AccuWeatherModel.Key.WEATHER_CODE.getKeyName()));
                weather.put(AccuWeatherModel.Key.RELATIVE_HUMIDITY.name(),
                        currentWeatherJsonObj.getInt(AccuWeatherModel.Key.RELATIVE_HUMIDITY.getKeyName()));
                weather.put(AccuWeatherModel.Key.PRESSURE.name(),
                        currentWeatherJsonObj.
                                optJSONObject(AccuWeatherModel.Key.PRESSURE.getKeyName())
                                .optJSONObject(AccuWeatherModel.Key.IMPERIAL_UNIT.getKeyName())
                                .getInt(AccuWeatherModel.Key.VALUE.getKeyName()));
                weather.put(AccuWeatherModel.Key.UVINDEX.name(),
                        currentWeatherJsonObj.getInt(AccuWeatherModel.Key.UVINDEX.getKeyName()));
                // Precipitation is read from inside the precipitation summary object but stored
                // under the PRECIPITATION key name.
                weather.put(AccuWeatherModel.Key.PRECIPITATION.name(), currentWeatherJsonObj
                        .optJSONObject(AccuWeatherModel.Key.PRECIPITATION_SUMMARY.getKeyName())
                        .optJSONObject(AccuWeatherModel.Key.PRECIPITATION.getKeyName())
                        .optJSONObject(AccuWeatherModel.Key.IMPERIAL_UNIT.getKeyName())
                        .getInt(AccuWeatherModel.Key.VALUE.getKeyName()));

            }

        } catch (UnsupportedEncodingException ex) {
            Log.e(LOGTAG, "Exception in getting weather data", ex);
        } catch (IllegalArgumentException ex) {
            Log.e(LOGTAG, "Exception in getting weather data", ex);
        } catch (NullPointerException ex) {
            Log.e(LOGTAG, "Exception in getting weather data", ex);
        } catch (Exception ex) {
            Log.e(LOGTAG, "Exception in getting weather data", ex);
        }
    }
}

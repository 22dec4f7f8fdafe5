/*
 * Turns a recorded GPS track file into a route drawn on a Google Map. parseGpsData reads
 * timestamp|latitude|longitude lines into segments, starting a new segment after a time gap.
 * generateMapData turns those segments into MapData: route polylines, gap connectors in a second
 * color, start and end markers, and a bounding box. drawMap adds these to a GoogleMap and fits the
 * camera once the MapView has been laid out. isOnline and the error-message helpers serve the
 * screens that host the map.
 */
package com.motorola.omni.fitness;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.motorola.omni.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MapUtils {

    /**
     * Filled by generateMapData and read by drawMap. drawMap checks only startCoord for null, so
     * the other fields are expected to be set along with it.
     */
    public static class MapData { // store info about the route
        public List<PolylineOptions> polyLines;
        public BitmapDescriptor startMarker, endMarker;
        public LatLng startCoord, endCoord;
        public LatLngBounds bounds;
    }

    public static void drawMap(Context context, final MapView mapView, final GoogleMap
            googleMap, final MapData mapData, final boolean uiSetting) {
        // Same as the full version, but with no ClickOnlyView to reveal.
        drawMap(context, mapView, googleMap, null, mapData, uiSetting);
    }

    public static void drawMap(Context context, final MapView mapView, final GoogleMap googleMap,
            ClickOnlyView clickOnlyView, final MapData mapData, final boolean uiSetting) {

        // If any of these is missing, the method returns without touching the views, so the map
        // keeps whatever visibility it had.
        if (googleMap != null && mapData != null && mapData.startCoord != null) {

            mapView.setVisibility(View.VISIBLE);
            if (clickOnlyView != null) {
                clickOnlyView.setVisibility(View.VISIBLE);
            }
            // draw polyline (route) using loaded gps data
            for (PolylineOptions polyLine : mapData.polyLines) {
                googleMap.addPolyline(polyLine);
            }
            // draw start/end markers
            googleMap.addMarker(new MarkerOptions().position(mapData.startCoord)
                    .icon(mapData.startMarker).anchor(0.5f, 0.5f).draggable(false));
            googleMap.addMarker(new MarkerOptions().position(mapData.endCoord)
                    .icon(mapData.endMarker).anchor(0.5f, 0.5f).draggable(false));

            // fit the camera to the route once the map view has been laid out
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first so that it runs only once.
                    // removeOnGlobalLayoutListener exists only from API 16, hence the older method
                    // for lower versions.
                    if (Build.VERSION.SDK_INT < 16) {
                        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    // Padding in pixels kept between the route's bounding box and the map edges.
                    int padding = 48;
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mapData.bounds,
                            padding));
                }

                });

            UiSettings mapsUI = googleMap.getUiSettings();
            mapsUI.setCompassEnabled(false);
            mapsUI.setIndoorLevelPickerEnabled(false);
            mapsUI.setMapToolbarEnabled(false);
            mapsUI.setMyLocationButtonEnabled(false);
            // Rotate, scroll and zoom gestures follow uiSetting; tilt, compass, toolbar and zoom
            // controls stay off either way.
            mapsUI.setRotateGesturesEnabled(uiSetting);
            mapsUI.setScrollGesturesEnabled(uiSetting);
            mapsUI.setTiltGesturesEnabled(false);
            mapsUI.setZoomControlsEnabled(false);
            mapsUI.setZoomGesturesEnabled(uiSetting);
        }
    }

    /**
     * Expects at least one segment and no empty segment, since get(0) on an empty list throws. For
     * n segments it builds 2n-1 polylines. For example, segments A=[a1,a2] and B=[b1,b2,b3] give A
     * in the route color, [a2,b1] in the gap color, then B in the route color.
     */
    public static MapData generateMapData(Context context,  ArrayList<ArrayList<LatLng>> latLngList) {

        MapData mapData = new MapData();
        List<PolylineOptions> polyLineOptions = new LinkedList<PolylineOptions>();

        int colorRoute = context.getResources().getColor(R.color.map_route);
        int colorRouteGpsLoss = context.getResources().getColor(R.color.map_route_gps_loss);

        int polyLineWidth = context.getResources().getDimensionPixelSize(R.dimen.polyline_width);
        int markerSideLength = context.getResources()
                .getDimensionPixelSize(R.dimen.map_marker_side_length);

        // create list of poly line options (route and route for gps losses)
        polyLineOptions.add(new PolylineOptions().addAll(latLngList.get(0)).width(polyLineWidth)
                .color(colorRoute));
        for (int i = 1; i < latLngList.size(); i++) {
            // The last point of the previous segment, joined to the first point of this one to
            // mark where GPS data was lost.
            LatLng latLngLast = latLngList.get(i - 1).get(latLngList.get(i - 1).size() - 1);
            polyLineOptions.add(new PolylineOptions().add(latLngLast)
                    .add(latLngList.get(i).get(0)).width(polyLineWidth).color(colorRouteGpsLoss));
            polyLineOptions.add(new PolylineOptions().addAll(latLngList.get(i))
                    .width(polyLineWidth).color(colorRoute));
        }
        // markers for start and end, scaled to the marker side length
        Bitmap iconStartImage = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.map_marker_start);
        // Both markers are scaled to the same square side without filtering; drawMap anchors them
        // at their centre.
        Bitmap iconStartScaled = Bitmap.createScaledBitmap(iconStartImage, markerSideLength,
                markerSideLength, false);
        Bitmap iconEndImage = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.map_marker_end);
        Bitmap iconEndScaled = Bitmap.createScaledBitmap(iconEndImage, markerSideLength,
                markerSideLength, false);

        // get start and end points of route
        LatLng endCoord, startCoord;
        // The route starts at the first point of the first segment and ends at the last point of
        // the last segment.
        startCoord = latLngList.get(0).get(0);
        endCoord = latLngList.get(latLngList.size() - 1)
                .get(latLngList.get(latLngList.size() - 1).size() - 1);
        // collect route points for bounding box of display
        LatLngBounds.Builder latLngBounderBuilder = new LatLngBounds.Builder();
        for (int i = 0; i < latLngList.size(); i++) {
            for (LatLng latLng : latLngList.get(i)) {
                latLngBounderBuilder.include(latLng);
            }
        }
        // build() needs at least one included point, which the non-empty segments expected above
        // supply.
        LatLngBounds bounds = latLngBounderBuilder.build();

        // wrap computed stuff into MapData Obj
        mapData.startCoord = startCoord;
        mapData.endCoord = endCoord;
        mapData.startMarker = BitmapDescriptorFactory.fromBitmap(iconStartScaled);
        mapData.endMarker = BitmapDescriptorFactory.fromBitmap(iconEndScaled);
        mapData.polyLines = polyLineOptions;
        mapData.bounds = bounds;

        return mapData;
    }

    /**
     * Returns null for a null path. Returns an empty list when the path is empty, the file is
     * missing or it has no lines; otherwise it returns one list of points per segment. Reading
     * stops at end of file or at the first line containing latchTime. A line whose fields fail to
     * parse throws a NumberFormatException, which the IOException handler does not catch.
     */
    public static ArrayList<ArrayList<LatLng>> parseGpsData(Context context, String pathToGpsFile) {

        ArrayList<ArrayList<LatLng>> latLngList = null;

        // load data if available...
        if (pathToGpsFile != null) {

            latLngList = new ArrayList<ArrayList<LatLng>>();

            // A gap of at least this many timestamp units between consecutive points starts a new
            // segment.
            long cutGPSDataAfterThiSecondsOfNoData = 30000;
            // Starting at 0 makes the first point's gap equal to its own timestamp, so a first
            // timestamp of 30000 or more opens the first segment.
            long prevTimestampLong = 0;
            long timestampLong;
            double latitude, longitude;
            BufferedReader bufferedReader = null;

            if (!TextUtils.isEmpty(pathToGpsFile) && (context.getFileStreamPath(pathToGpsFile)
                    .exists())) {
                try {
                    FileInputStream fileInputStream = context.openFileInput(pathToGpsFile);
                    InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                    bufferedReader = new BufferedReader(inputStreamReader);
                    String readString;
                    while ((readString = bufferedReader.readLine()) != null && !readString
                            .contains("latchTime")) {

                        // split takes a regex, so the pipe is escaped to match it literally.
                        String[] gpsPoint = readString.split("\\|");

                        timestampLong = Long.valueOf(gpsPoint[0]);
                        latitude = Double.valueOf(gpsPoint[1]);
                        longitude = Double.valueOf(gpsPoint[2]);

                        // This is required for coloring different gps losses
                        if (timestampLong - prevTimestampLong >= cutGPSDataAfterThiSecondsOfNoData) {
                            latLngList.add(new ArrayList<LatLng>());
                        }
                        latLngList.get(latLngList.size() - 1).add(new LatLng(latitude, longitude));
                        prevTimestampLong = timestampLong;
                    }
                } catch (IOException e) {
                    // A read error returns the points gathered so far; the finally block still
                    // closes the reader before returning.
                    return latLngList;
                } finally {
                    // The reader is null when opening the file failed. Closing the BufferedReader
                    // also closes the reader and stream it wraps.
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException ignored1) {}
                    }
                }
            }
        }
        return latLngList;
    }

    public static boolean isOnline(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when there is an active network and it reports itself as connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Show an error message
     * @param layout the layout that holds the error message
     */
    public static void showMapLoadErrorMessage(final LinearLayout layout) {
        // A null layout is ignored. Clicking the button inside hides the layout again.
        if (layout != null) {
            layout.setVisibility(View.VISIBLE);
            Button mapLoadErrorButton = (Button) layout.findViewById(R.id.mapLoadErrorButton);
            mapLoadErrorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    layout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Hide the error message
     * @param layout the layout that holds the error message
     */
    public static void hideMapLoadErrorMessage(LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }
}

/*
 * Shows a workout route on a MapView under a toolbar with an up arrow. It takes the route from the
 * static map in WorkOutSummaryActivity, using the id from the intent. MapTask builds the map data
 * in the background while getMapAsync waits for the GoogleMap; both finish on the main thread and
 * call onDrawMap, which draws only when both are present. The activity's lifecycle calls are
 * forwarded to the MapView.
 */
package com.motorola.omni;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.motorola.omni.fitness.MapUtils;

import java.util.ArrayList;

/**
 * This class will display the map
 */
public class WorkOutSummaryRouteActivity extends AppCompatActivity implements OnMapReadyCallback{

    /**
     * Stays null until MapTask finishes, and until then onDrawMap does nothing.
     */
    private MapUtils.MapData mapData;
    private ArrayList<ArrayList<LatLng>> latLngList = null;
    private MapView mapView = null;
    private GoogleMap googleMap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workouts_summary_route);
        setTitle();
        // The "latLngListId" extra, 0 when absent, selects the route, a list of point lists, from
        // the static map. The result is cast without a type check.
        latLngList = (ArrayList) WorkOutSummaryActivity.getLatLngMap().get(getIntent().getIntExtra("latLngListId", 0));
        mapView = (MapView) findViewById(R.id.mapView2);
        // MapView needs the activity's lifecycle calls forwarded to it, starting with onCreate;
        // onResume, onPause, onDestroy, onSaveInstanceState and onLowMemory forward the rest.
        mapView.onCreate(savedInstanceState);
        // The map and the map data become ready independently, and whichever of onMapReady or
        // MapTask.onPostExecute runs second does the drawing.
        mapView.getMapAsync(this);
        new MapTask().execute();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setTitle() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        Drawable backColor = getResources().getDrawable(R.color.workout_stats_header);
        toolbar.setBackground(backColor);
        toolbar.setTitle(R.string.my_route);
        // Opaque white as an ARGB value.
        toolbar.setTitleTextColor(0xFFFFFFFF);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(true);
        // The status bar colour calls exist only from Lollipop, so this runtime check keeps older
        // devices from reaching them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.status_orange));
        }
    }

    @Override
    public void onMapReady(GoogleMap gMap) {
        if(gMap != null) {
            this.googleMap = gMap;
            onDrawMap();
        }
    }

    private void onDrawMap() {
        // Drawing is also skipped when the generated data has no start coordinate.
        if(googleMap != null && mapData != null && mapData.startCoord != null) {
            MapUtils.drawMap(this, mapView, googleMap,  mapData, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow finishes this activity and returns to whatever started it.
                WorkOutSummaryRouteActivity.this.finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onResume() {
        mapView.onResume();
        super.onResume();
        // When offline, an error message is shown in mapLoadErrorLayout; the map setup is left as
        // it is.
        if(!MapUtils.isOnline(this)) {
            LinearLayout layout = (LinearLayout)findViewById(R.id.mapLoadErrorLayout);
            MapUtils.showMapLoadErrorMessage(layout);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    private class MapTask extends AsyncTask<Void, Void, Void> {

        private MapUtils.MapData result;

        @Override
        protected Void doInBackground(Void ... arg) {
            // Built on the worker thread. AsyncTask makes it visible to onPostExecute, which
            // publishes it on the main thread.
            result = MapUtils.generateMapData(WorkOutSummaryRouteActivity.this, latLngList);
            return null;
        }

        @Override
        protected void onPostExecute(Void input) {
            // This runs on the main thread, the same thread as onMapReady, so storing mapData and
            // drawing cannot interleave with it.
            mapData = result;
            onDrawMap();
        }
    }
}

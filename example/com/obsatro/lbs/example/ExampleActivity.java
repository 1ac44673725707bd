/*
 * Builds a one-screen demo of the map SDK. onCreate points the SDK's service URLs at the server
 * named in the launch intent, or a default one, and lays a full-size TTMapView under a results
 * text anchored to the bottom. It then starts a geocode of the intent's address. The geocoder
 * answers through handleGeocode, which puts one marker on the map for each place and lists the
 * places in the text. As the map's listener the activity also builds balloon views for traffic
 * incidents, and onMapTouched returns false so the map keeps its own gesture handling.
 */
package com.obsatro.lbs.example;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obsatro.lbs.sdk.TTMapListener;
import com.obsatro.lbs.sdk.TTMapView;
import com.obsatro.lbs.sdk.TTMarker;
import com.obsatro.lbs.sdk.geolocation.GeocodeData;
import com.obsatro.lbs.sdk.geolocation.GeocodeListener;
import com.obsatro.lbs.sdk.geolocation.Geocoder;
import com.obsatro.lbs.sdk.traffic.TrafficPoi;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKContext;
import com.obsatro.lbs.sdk.util.SDKUtils;

import java.util.Vector;

/**
 * Example app: a full-screen map of the stand-in's town with traffic, a marker on each place found
 * for the address in the launch intent, and the places listed below.
 */
public class ExampleActivity extends Activity implements GeocodeListener, TTMapListener {

    /** The address to geocode. */
    public static final String EXTRA_ADDRESS = "address";
    /** The setting that points the SDK at its services. */
    public static final String EXTRA_SERVER = "server";

    /**
     * Used when the launch intent carries no address or server extra; package-private so
     * ExampleLauncher can fall back to the same server.
     */
    static final String DEFAULT_ADDRESS = "Marktstraat Lindenholm";
    static final String DEFAULT_SERVER = "http://127.0.0.1:8642";

    /**
     * Package-private so ExampleLauncher can read the traffic incidents and the listed places
     * while it waits.
     */
    TTMapView map;
    TextView results;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String server = getIntent().getStringExtra(EXTRA_SERVER);
        server = server != null ? server : DEFAULT_SERVER;
        // All keys and base URLs are set before this method makes its first map or geocode
        // request, and all three URLs point at the same server.
        SDKContext.setDeveloperKey("example-developer-key");
        SDKContext.setSearchKey("example-search-key");
        SDKContext.setStaticBaseURL(server);
        SDKContext.setBaseURL(server);
        SDKContext.setSearchBaseURL(server);

        FrameLayout root = new FrameLayout(this);
        map = new TTMapView(this);
        // The map is added first, so FrameLayout draws the results text over it.
        root.addView(map, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        results = new TextView(this);
        // Alpha 0xDD out of 0xFF leaves the white slightly see-through over the map.
        results.setBackgroundColor(Color.argb(0xDD, 0xFF, 0xFF, 0xFF));
        results.setTextColor(Color.BLACK);
        results.setPadding(8, 8, 8, 8);
        root.addView(results, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);

        // setZoom refreshes traffic only while traffic is shown, so traffic is first requested by
        // setShowTraffic(true) below, after zoom and centre are set.
        map.setZoom(14);
        map.setCenter(new Coordinates(52.369, 4.894));
        map.setListener(this);
        map.setShowTraffic(true);

        String address = getIntent().getStringExtra(EXTRA_ADDRESS);
        // The answer arrives in handleGeocode, because this activity is passed as the listener.
        Geocoder.geocode(address != null ? address : DEFAULT_ADDRESS, null, this, null);
    }

    @Override
    public void handleGeocode(Vector<GeocodeData> data, Object payload) {
        StringBuilder list = new StringBuilder();
        for (GeocodeData place : data) {
            // With offset (0.5, 1.0), TTMapView.drawMarkers shifts the drawable left by half its
            // width and up by its full height. The bottom middle of the icon therefore sits on the
            // place: a 20 by 30 icon is drawn from 10 pixels left and 30 pixels up.
            map.addMarker(new TTMarker(null, new Coordinates(place.latitude, place.longitude), new SDKUtils.PointDouble(0.5, 1.0)));
            list.append(place.name).append(", ").append(place.formattedAddress).append('\n');
        }
        // An empty result shows a fixed message; trim drops the newline after the last place.
        results.setText(data.isEmpty() ? "Nothing found." : list.toString().trim());
    }

    @Override
    public View trafficBalloonCallback(TrafficPoi incidence, SDKUtils.PointDouble position) {
        TextView balloon = new TextView(this);
        balloon.setBackgroundColor(Color.WHITE);
        balloon.setTextColor(Color.BLACK);
        // The balloon reads as the incident description followed by its road number in
        // parentheses.
        balloon.setText(incidence.incidentDescription + " (" + incidence.incidentRoadNumber + ")");
        return balloon;
    }

    @Override
    public boolean onMapTouched(MotionEvent event, Point mapPosition) {
        // Returning false lets TTMapView go on to its pinch and gesture detectors.
        return false;
    }

    @Override
    public boolean onMapMove() {
        return false;
    }

    @Override
    public boolean onMapZoom() {
        return false;
    }

    @Override
    public void onLocationChanged(double latitude, double longitude, float accuracy) {
    }

    @Override
    public void onDoubleTap(Coordinates location) {
    }

    @Override
    public void onSingleTap(Coordinates location) {
    }

    @Override
    public void onLongPress(Coordinates location) {
    }

    @Override
    public Drawable trafficIconCallBack(TrafficPoi incidence) {
        return null;
    }

    @Override
    public void trafficIncidentTap(TrafficPoi incidence) {
    }

    @Override
    public void onScroll() {
    }

    @Override
    public void trafficBalloonTap(TrafficPoi incidence) {
    }
}

/*
 * Records every map and marker callback it receives so tests can check which ones arrived and with
 * what. Each call appends its name to calls and its argument to arguments at the same index, and
 * last looks an argument up by call name. A test sets consumeTouches to choose what onMapTouched
 * returns, and sets balloon to choose the view that both balloon callbacks hand back.
 */
package com.obsatro.lbs.sdk;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.obsatro.lbs.sdk.traffic.TrafficPoi;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKUtils;

import java.util.ArrayList;
import java.util.List;

/** Test helper: a map and marker listener that writes down each call. */
public class RecordingListener implements TTMapListener, TTMarkerListener {

    /**
     * calls and arguments are parallel lists: index i of each belongs to the same callback, and
     * record is the only place that keeps them in step.
     */
    public final List<String> calls = new ArrayList<>();
    public final List<Object> arguments = new ArrayList<>();
    public boolean consumeTouches;
    public View balloon;

    private void record(String call, Object argument) {
        calls.add(call);
        arguments.add(argument);
    }

    /**
     * lastIndexOf makes the most recent call of that name win; for a name never recorded the index
     * is -1 and get throws IndexOutOfBoundsException.
     */
    public Object last(String call) {
        return arguments.get(calls.lastIndexOf(call));
    }

    public boolean onMapTouched(MotionEvent event, Point mapPosition) {
        record("onMapTouched", mapPosition);
        return consumeTouches;
    }

    public boolean onMapMove() {
        record("onMapMove", null);
        return false;
    }

    public boolean onMapZoom() {
        record("onMapZoom", null);
        return false;
    }

    public void onLocationChanged(double latitude, double longitude, float accuracy) {
        // Only the position is kept; accuracy is dropped, so tests cannot check it.
        record("onLocationChanged", new Coordinates(latitude, longitude));
    }

    public void onDoubleTap(Coordinates location) {
        record("onDoubleTap", location);
    }

    public void onSingleTap(Coordinates location) {
        record("onSingleTap", location);
    }

    public void onLongPress(Coordinates location) {
        record("onLongPress", location);
    }

    /**
     * This callback is not recorded, so it never shows up in calls.
     */
    public Drawable trafficIconCallBack(TrafficPoi incidence) {
        return null;
    }

    public void trafficIncidentTap(TrafficPoi incidence) {
        record("trafficIncidentTap", incidence);
    }

    public void onScroll() {
        record("onScroll", null);
    }

    public View trafficBalloonCallback(TrafficPoi incidence, SDKUtils.PointDouble position) {
        record("trafficBalloonCallback", incidence);
        return balloon;
    }

    public void trafficBalloonTap(TrafficPoi incidence) {
        record("trafficBalloonTap", incidence);
    }

    public void markerTapEvent(TTMarker sender) {
        record("markerTapEvent", sender);
    }

    public void balloonTapEvent(TTMarker sender) {
        record("balloonTapEvent", sender);
    }

    public View onCreateBalloonView(TTMarker sender) {
        record("onCreateBalloonView", sender);
        return balloon;
    }
}

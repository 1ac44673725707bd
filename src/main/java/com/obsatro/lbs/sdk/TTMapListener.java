package com.obsatro.lbs.sdk;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.obsatro.lbs.sdk.traffic.TrafficPoi;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKUtils;

/**
 * Interface for the developer to respond to various touch events when using the TTMapView 
 */
public interface TTMapListener {
    /**
     * Event fired when the map is touched.
     * This event contains the MotionEvent of the touch together with a map point.
     * @param event MotionEvent of the touch. Can be used to get all other touch points (for multi touch screens)
     * @param mapPosition the point of the touch position on the map.
     * @return true if the event has been completely processed. Return false if the TTMapView must call other listeners.
     */
    boolean onMapTouched(MotionEvent event, Point mapPosition);
    
    /**
     * Called when the map is moved.
     * @return true if the event has been completely processed. Return false if the TTMapView must call other listeners.
     */
    boolean onMapMove();

    /**
     * Called when the map is zoomed.
     * @return true if the event has been completely processed. Return false if the TTMapView must call other listeners.
     */
    boolean onMapZoom();

    /**
     * Called when the location changes.
     * @param latitude
     * @param longitude
     * @param accuracy of the location in meters
     */
    void onLocationChanged(double latitude, double longitude, float accuracy);
    
    /**
     * Called when the map is double clicked.
     * @param location the Coordinates of the tap.
     */
    void onDoubleTap(Coordinates location);


    /**
     * Called when the map is tapped once.
     * @param location the Coordinates of the tap.
     */
    void onSingleTap(Coordinates location);


    /**
     * Called when the map is pressed long.
     * @param location the Coordinates of the tap.
     */
    void onLongPress(Coordinates location);


    /**
     * This method is called when it is required to put a custom icon in the map.
     * @param incidence provide with the incidence information
     * @return returns the Android Drawable to be used as icon for the incidence.
     */
    Drawable trafficIconCallBack(TrafficPoi incidence);

    /**
     * This method is called when an incidence was tapped
     * @param incidence provide with the incidence information
     */
    void trafficIncidentTap(TrafficPoi incidence);
    
    /**
     * This method is used to listen when a scroll was done. The idea is to dismiss all callout popups.
     * 
     */
    void onScroll();
    
    /**
     * This method is called when showing a balloon tip below a icon 
     * @param incidence information
     * @param position the position of the balloon.
     * @return returns the Android View which will be the content of the balloon.
     */
    View trafficBalloonCallback(TrafficPoi incidence, SDKUtils.PointDouble position);

    /**
     * This method is called after a balloon was tapped 
     * @param incidence information
     */
    void trafficBalloonTap(TrafficPoi incidence);
}

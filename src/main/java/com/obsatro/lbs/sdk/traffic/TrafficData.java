/*
 * Collects the TrafficPoi entries of one traffic response, which TrafficOperation delivers to
 * TrafficListener.handleTraffic. poiList is a Vector, so each add is synchronized.
 */
package com.obsatro.lbs.sdk.traffic;

import java.util.Vector;

/**
 * A list of TrafficPois
 * 
 * 
 */
public final class TrafficData {
    public Vector<TrafficPoi> poiList = new Vector<TrafficPoi>();
    public String trafficId;

    public void addTrafficPoi(TrafficPoi trafficPoi) {
        poiList.add(trafficPoi);
    }

    /**
     * Thirteen fixed incident category labels, shared by all instances.
     */
    public static String[] trafficCategoryString = { "Unknown", "Accident",
            "Fog", "Dangerous Conditions", "Rain", "Ice", "Jam",
            "Lane Closed", "Road Closure", "Road Work", "Wind",
            "Slip Road Closed", "Detour" };

}

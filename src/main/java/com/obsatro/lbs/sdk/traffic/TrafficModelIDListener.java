/*
 * Callback for a traffic model ID; TMITimer forwards only changed values.
 */
package com.obsatro.lbs.sdk.traffic;

public interface TrafficModelIDListener {
    public void handleTrafficModelIDChanged(long trafficModelID);
}

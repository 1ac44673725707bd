/*
 * Receives the parsed TrafficData of a TrafficOperation with its payload.
 */
package com.obsatro.lbs.sdk.traffic;

public interface TrafficListener {
    public void handleTraffic(TrafficData result, Object payload);
}

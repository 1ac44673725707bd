package com.obsatro.lbs.sdk.route;

import com.obsatro.lbs.sdk.util.CoordinatesBox;

/**
 * The summary of a route: its key, traffic model, times and distances.
 */
public class RouteSummary {
	public String routeKey;
	public String iqType;
	/**
	 * Held as a long, the same type TrafficParser.parseTMI reads a traffic model id as.
	 */
	public long trafficModelId;
	public String startTimeZone;
	public String endTimeZone;
	public int deltaTimeZone;
	public int totalDelaySeconds;
	public int totalDistanceMeters;
	public int totalTimeSeconds;
	public RouteSummaryOverview departureOverview;
	public RouteSummaryOverview arrivalOverview;
	public CoordinatesBox bbox;
}

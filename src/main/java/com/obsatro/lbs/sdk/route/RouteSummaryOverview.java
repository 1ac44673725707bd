package com.obsatro.lbs.sdk.route;

/**
 * The departure or arrival overview of a route summary.
 */
public class RouteSummaryOverview {
	/**
	 * Day, message and time are all kept as strings.
	 */
	public String day;
	public String message;
	public String time;
}

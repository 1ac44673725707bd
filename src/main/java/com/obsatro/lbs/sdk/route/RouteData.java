package com.obsatro.lbs.sdk.route;

import com.obsatro.lbs.sdk.util.Coordinates;

import java.util.Vector;

/**
 * A route answer: its summary, its instructions in order and its path.
 */
public class RouteData {
	public String version;
	public RouteSummary summary;
	public Vector<RouteInstruction> instructions = new Vector<RouteInstruction>();
	/**
	 * Unlike instructions, pathData has no initial value and stays null until assigned.
	 */
	public Vector<Coordinates> pathData;

	public void addInstruction(RouteInstruction instruction) {
		instructions.add(instruction);
	}
}

package com.obsatro.lbs.sdk.route;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.CoordinatesBox;

import java.util.Vector;

/**
 * One instruction of a route, with the shape points of its part of the path.
 */
public class RouteInstruction {
	public boolean isDepartureAction;
	public boolean isDestination;
	public boolean isDestinationAction;
	public boolean isOneWayBack;
	public int distanceMeters;
	public String iconPath;
	public CoordinatesBox bbox;
	public String roadName;
	public String roadNumber;
	public String text;
	public String transportMode;
	public Coordinates point;
	public int travelTimeSeconds;
	/**
	 * Starts empty so addInstructionShapePoint can append at once; points keep the order they were
	 * added in.
	 */
	public Vector<Coordinates> instructionShape = new Vector<Coordinates>();

	public void addInstructionShapePoint(Coordinates point) {
		instructionShape.add(point);
	}
}

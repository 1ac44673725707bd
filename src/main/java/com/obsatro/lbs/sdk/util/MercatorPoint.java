package com.obsatro.lbs.sdk.util;

/**
 * Point in Mercator coordinates.
 * 
 */
public class MercatorPoint {
	/**
	 * Mercator coordinate on X axis.
	 */
	public double x;
	/**
	 * Mercator coordinate on Y axis
	 */
	public double y;
	
	/**
	 * Build a Mercator point
	 * 
	 * @param xx Mercator coordinate on X axis
	 * @param yy Mercator coordinate on Y axis
	 */
	public MercatorPoint(double xx, double yy) {
		x = xx;
		y = yy;
	}
	
	/**
	 * Default constructor
	 */
	public MercatorPoint(){
		this(0,0);
	}
	
	/**
	 * Transform geographical coordinates into mercator coordinates
	 * 
	 * @param dd the geographical coordinates
	 * @return the corresponding Mercator point
	 */
	public static MercatorPoint coordinatesToMercatorPoint(Coordinates dd){
		// x = R·lon·π/180 and y = R·ln(tan(π(lat+90)/360)). E.g. longitude 180 gives x of about
		// 20037508.34, and latitude 0 gives y 0.
		MercatorPoint point = new MercatorPoint();
		double radius = 6378137.0;
	   
	    point.x = (radius * dd.longitude * Math.PI / 180);
	    point.y = radius * Math.log (Math.tan(Math.PI * ((dd.latitude + 90) / 360)));
	    
	    return point;
	}
}

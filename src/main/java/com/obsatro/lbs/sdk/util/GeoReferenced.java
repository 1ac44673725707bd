package com.obsatro.lbs.sdk.util;

/**
 * This interface can be used to store a Mercator position and use it often (called withing loops).
 * In a specific projection system, the Mercator position wont vary, and converting the
 * geographical coordinates into Mercator requires some calculation. In general, the Mercator
 * position is calculated once in constructor. To save some space we give here an interface to have
 * only one attribute for the Mercator position.
 * 
 */
public interface GeoReferenced {
	/**
	 * Return a point in Mercator coordinates
	 * 
	 * @return a MercatorPoint of the object.
	 */
	public MercatorPoint getMercatorPosition();
}

package com.obsatro.lbs.sdk.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represent a box of coordinates.
 */
public class CoordinatesBox implements Parcelable{
	public double latitudeSouth;
	public double latitudeNorth;
	
	public double longitudeEast;
	public double longitudeWest;
	
	/**
	 * Stores Mercator meters in the latitude and longitude fields. The left point is the
	 * north-west corner and the right point is the south-east corner.
	 */
	public CoordinatesBox(MercatorPoint mercatorLeftCoordinates,
			MercatorPoint mercatorRightCoordinates) {
		this.latitudeSouth = mercatorRightCoordinates.y;
		this.latitudeNorth = mercatorLeftCoordinates.y;
		
		this.longitudeWest = mercatorLeftCoordinates.x;
		this.longitudeEast = mercatorRightCoordinates.x;
	}
	
	/**
	 * Build the Box of coordinates.
	 * 
	 * @param leftCoordinates Left Coordinates.
	 * @param rightCoordinates Right Coordinates.
	 */
	public CoordinatesBox(Coordinates leftCoordinates, Coordinates rightCoordinates){
		// leftCoordinates gives the north-west corner and rightCoordinates the south-east corner.
		// Their order is not checked.
		this.latitudeSouth = rightCoordinates.latitude;
		this.latitudeNorth = leftCoordinates.latitude;
		
		this.longitudeWest = leftCoordinates.longitude;
		this.longitudeEast = rightCoordinates.longitude;
	}
	
	/**
	 * Build the Box of coordinates.
	 * 
	 * @param west Longitude of the West.
	 * @param north Latitude of the North.
	 * @param east Longitude of the East.
	 * @param south Latitude of the South.
	 */
	public CoordinatesBox (double west,double north,double east,double south){
		this.latitudeSouth = south;
		this.latitudeNorth = north;
		
		this.longitudeWest = west;
		this.longitudeEast = east;
	}
	
        /**
         * Add a coordinate into the Box.
         * In case the coordinate is outside of the box,
         * the box grows in order to include the coordinate.
         * @param Latitude The latitude of the coordinate.
         * @param Longitude The longitude of the coordinate.
         */
	public void addCoordinate(double Latitude, double Longitude) {
		// Each bound only moves outward, so the box never shrinks. Values are compared as plain
		// numbers.
		this.latitudeNorth = Math.max(this.latitudeNorth, Latitude);
		this.latitudeSouth = Math.min(this.latitudeSouth, Latitude);
		this.longitudeEast = Math.max(this.longitudeEast, Longitude);
		this.longitudeWest = Math.min(this.longitudeWest, Longitude);
	}

	/**
	 * Return the center of the current box.
	 * @return The center of the bounding box.
	 */
	public Coordinates getCenter() {
		// Plain midpoint of the bounds, e.g. north 50 and south 40 give latitude 45.
		return new Coordinates((this.latitudeNorth+this.latitudeSouth)/2, (this.longitudeEast+this.longitudeWest)/2);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// The write order north, south, east, west must match the read order in
		// CoordinatesBox(Parcel).
		dest.writeDouble(latitudeNorth);
		dest.writeDouble(latitudeSouth);
		dest.writeDouble(longitudeEast);
		dest.writeDouble(longitudeWest);
		
	}

	public static final Parcelable.Creator<CoordinatesBox> CREATOR = new Parcelable.Creator<CoordinatesBox>() {
	        public CoordinatesBox createFromParcel(Parcel in) {
	            return new CoordinatesBox(in);
	        }

	        public CoordinatesBox[] newArray(int size) {
	            return null;
	        }
	};  

	public CoordinatesBox(Parcel in){ 
		// Reads in the same order that writeToParcel writes.
		latitudeNorth = in.readDouble();
		latitudeSouth = in.readDouble();
		longitudeEast = in.readDouble();
		longitudeWest = in.readDouble();
	}

}

/*
 * Holds one latitude and longitude pair in public, mutable fields, with getters and setters over
 * them. It can be passed through Android Parcels and through Java serialization.
 */
package com.obsatro.lbs.sdk.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A geographical position in decimal degrees.
 */
public class Coordinates implements Parcelable, Serializable {

	/**
	 * A fixed id keeps serialized Coordinates readable across builds as long as the two fields
	 * stay the same.
	 */
	private static final long serialVersionUID = 1L;

	public double latitude;
	public double longitude;

	public Coordinates() {
		this(0, 0);
	}

	public Coordinates(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public Coordinates(Coordinates other) {
		this(other.latitude, other.longitude);
	}

	public double getLat() {
		return latitude;
	}

	public double getLon() {
		return longitude;
	}

	public void setLat(double latitude) {
		this.latitude = latitude;
	}

	public void setLon(double longitude) {
		this.longitude = longitude;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// The write order latitude, longitude must match the read order in CREATOR.
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
	}

	public static final Parcelable.Creator<Coordinates> CREATOR = new Parcelable.Creator<Coordinates>() {
		public Coordinates createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first double read becomes the
			// latitude, matching writeToParcel.
			return new Coordinates(in.readDouble(), in.readDouble());
		}

		public Coordinates[] newArray(int size) {
			return new Coordinates[size];
		}
	};
}

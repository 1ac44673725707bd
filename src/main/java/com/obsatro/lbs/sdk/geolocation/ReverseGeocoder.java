/*
 * Static entry point that turns a Coordinates into a "latitude,longitude" query and fills in
 * default options when none are given. It then builds a ReverseGeocodeOperation, attaches the
 * listener and starts it. Any exception along the way is only logged, so the listener is not
 * called on that failure.
 */
package com.obsatro.lbs.sdk.geolocation;

import android.util.Log;

import com.obsatro.lbs.sdk.util.Coordinates;

public final class ReverseGeocoder {

	/**
	 * Same strings as the REVERSE_TYPE_* constants in ReverseGeocodeOptionalParameters, usable for
	 * its type field.
	 */
	public static final String ReverseGeocodeTypeBasic = "Basic";
	public static final String ReverseGeocodeTypeInternational = "International";
	public static final String ReverseGeocodeTypeRegional = "Regional";
	public static final String ReverseGeocodeTypeNational = "National";
	public static final String ReverseGeocodeTypeAll = "All";

	public ReverseGeocoder() {
	}

	public static void reverseGeocode(Coordinates location,
			ReverseGeocodeOptionalParameters reverseGeocodeOptionalParameters,
			ReverseGeocodeListener listener, Object passthrough) {

		try {
			if (reverseGeocodeOptionalParameters == null)
				reverseGeocodeOptionalParameters = new ReverseGeocodeOptionalParameters();
			// Doubles concatenate in Java's default form, e.g. 52.37 and 4.89 give "52.37,4.89"; a
			// null location throws here and is logged below.
			String reverseGeocodeQuery = location.latitude
					+ "," + location.longitude;
			ReverseGeocodeOperation reverseGeocodeOperation = new ReverseGeocodeOperation(
					reverseGeocodeQuery, reverseGeocodeOptionalParameters,
					passthrough);
			reverseGeocodeOperation.setListener(listener);
			reverseGeocodeOperation.start();
		} catch (Exception e) {
			Log.d("ReverseGeocoder", e.toString());
		}

	}
}

/*
 * Turns a reverse-geocoding JSON reply into a Vector of ReverseGeocodeData. parseReverseGeocode
 * accepts reverseGeoResult either as an array or as a single object: it tries the array form first
 * and falls back on the "@count" field. parseReverseGeoResult copies each optional key and builds
 * the nested centre Coordinates and postcode list. Any JSONException that escapes is logged, and
 * the entries collected so far are returned.
 */
package com.obsatro.lbs.sdk.parser;

import android.util.Log;

import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeData;
import com.obsatro.lbs.sdk.util.Coordinates;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReverseGeocodeParser {
	public static ReverseGeocodeData parseReverseGeoResult(JSONObject json)
			throws JSONException {
		ReverseGeocodeData geo = new ReverseGeocodeData();

        if (json.has("type"))
            geo.type = json.getString("type");
		if (json.has("latitude"))
			geo.latitude = json.getDouble("latitude");
		if (json.has("longitude"))
			geo.longitude = json.getDouble("longitude");
		if (json.has("street"))
			geo.street = json.getString("street");
		if (json.has("district"))
			geo.district = json.getString("district");
		if (json.has("city"))
			geo.city = json.getString("city");
		if (json.has("state"))
			geo.state = json.getString("state");
		if (json.has("country"))
			geo.country = json.getString("country");
		if (json.has("countryISO3"))
			geo.countryISO3 = json.getString("countryISO3");
		if (json.has("formattedAddress"))
			geo.formattedAddress = json.getString("formattedAddress");
		if (json.has("houseNumber"))
			geo.houseNumber = json.getString("houseNumber");
		// When centerCoord is present it must contain both latitude and longitude, or the whole
		// element fails.
		if (json.has("centerCoord")) {
			JSONObject centerCoords = json.getJSONObject("centerCoord");
			double centLat = centerCoords.getDouble("latitude");
			double centLon = centerCoords.getDouble("longitude");
			geo.centerCoord = new Coordinates(centLat, centLon);
		}
		if (json.has("roadType"))
			geo.roadType = json.getString("roadType");
		if (json.has("streetClass"))
			geo.streetClass = json.getString("streetClass");
		if (json.has("highwayJunction"))
			geo.highwayJunction = json.getString("highwayJunction");
		if (json.has("locationName"))
			geo.locationName = json.getString("locationName");
		if (json.has("locationPartName"))
			geo.locationPartName = json.getString("locationPartName");
		if (json.has("majorLocationName"))
			geo.majorLocationName = json.getString("majorLocationName");
		if (json.has("majorLocationDistanceMeters"))
			geo.majorLocationDistanceMeters = json
					.getInt("majorLocationDistanceMeters");
		if (json.has("majorLocationCountry"))
			geo.majorLocationCountry = json.getString("majorLocationCountry");
		if (json.has("maxSpeedKph"))
			geo.maxSpeedKph = json.getInt("maxSpeedKph");
		if (json.has("averageSpeedKph"))
			geo.averageSpeedKph = json.getInt("averageSpeedKph");
		if (json.has("mediumLocationCountry"))
			geo.mediumLocationCountry = json.getString("mediumLocationCountry");
		if (json.has("houseNumberMin"))
			geo.houseNumberMin = json.getString("houseNumberMin");
		if (json.has("houseNumberMax"))
			geo.houseNumberMax = json.getString("houseNumberMax");
		// postcodes must be an array, and an empty array gives an empty Vector rather than leaving
		// the field unset.
		if (json.has("postcodes")) {
			JSONArray pcodes = json.getJSONArray("postcodes");
			geo.postcodes = new Vector<String>();
			for (int i = 0; i < pcodes.length(); i++)
				geo.postcodes.add(pcodes.getString(i));
		}
		return geo;
	}

	public static Vector<ReverseGeocodeData> parseReverseGeocode(
			String jsonData) {
		Vector<ReverseGeocodeData> arrayOfGeocode = new Vector<ReverseGeocodeData>();
		try {
			// Invalid JSON or a missing reverseGeoResponse yields an empty vector.
			JSONObject json = new JSONObject(jsonData);
			JSONObject geoResponse = json.getJSONObject("reverseGeoResponse");
			// reverse geocoding sometimes return different singular or plural stuff
			// depending on result(s), so... let's do some checks
			boolean gotResults = false;
			// If an element fails partway through, the entries added before it are dropped and the
			// fallback below runs.
			try {
				// In the array form the array length drives the loop and "@count" is not read.
				JSONArray res = geoResponse.getJSONArray("reverseGeoResult");
				for (int i = 0; i < res.length(); i++) {
					JSONObject resResult = res.getJSONObject(i);
					ReverseGeocodeData result = parseReverseGeoResult(resResult);
					arrayOfGeocode.add(result);
				}
				gotResults = true;
			} catch (JSONException jse) {
				// Clearing keeps entries from the failed pass from being duplicated by the
				// fallback.
				arrayOfGeocode.clear();
			}
			if (!gotResults) {
				// Trace with "@count" 3 and element 1 malformed: the first pass adds one entry,
				// then fails and clears. The fallback adds element 0 and fails again at element 1,
				// so the outer catch returns that one entry.
				if (geoResponse.has("@count") && geoResponse.getInt("@count") != 1) {
					int count = geoResponse.getInt("@count");
					// An "@count" of 0 adds nothing here.
					if (count > 1) {
						JSONArray res = geoResponse
								.getJSONArray("reverseGeoResult");
						// Count-driven, so a count larger than the array throws at the first
						// missing index, keeping earlier entries.
						for (int i = 0; i < count; i++) {
							JSONObject resResult = res.getJSONObject(i);
							ReverseGeocodeData result = parseReverseGeoResult(resResult);
							arrayOfGeocode.add(result);
						}
					}
				} else {
					// With no "@count", or a count of one, the result must be one object, or
					// JSONException ends the parse.
					JSONObject res = geoResponse.getJSONObject("reverseGeoResult");
					ReverseGeocodeData result = parseReverseGeoResult(res);
					arrayOfGeocode.add(result);
				}
			}
		} catch (JSONException jse) {
			Log.d("ReverseGeocodeParser", jse.toString());
		}
		return arrayOfGeocode;
	}
}

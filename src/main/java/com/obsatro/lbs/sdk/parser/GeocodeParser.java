/*
 * Converts a geocoding JSON reply into a Vector of GeocodeData. parseGeocode finds geoResponse,
 * reads its count and its geoResult array, and passes each element to parseGeoResult.
 * parseGeoResult copies each recognized key that is present and leaves absent ones at the field's
 * default. Any JSONException is logged rather than thrown, so callers receive a vector that may be
 * empty or hold only the entries parsed before the error.
 */
package com.obsatro.lbs.sdk.parser;

import android.util.Log;

import com.obsatro.lbs.sdk.geolocation.GeocodeData;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GeocodeParser {
	/**
	 * Every key is optional because of the has() checks, but a present value that cannot be read
	 * as the requested type throws JSONException. That exception ends this element and the whole
	 * parse in parseGeocode.
	 */
	public static GeocodeData parseGeoResult(JSONObject json)
			throws JSONException {
		GeocodeData geo = new GeocodeData();
		if (json.has("latitude"))
			geo.latitude = json.getDouble("latitude");
		if (json.has("longitude"))
			geo.longitude = json.getDouble("longitude");
		if (json.has("geohash"))
			geo.geohash = json.getString("geohash");
		// The JSON key is the lowercase "mapname", unlike the camel-case keys around it.
		if (json.has("mapname"))
			geo.mapName = json.getString("mapname");
		if (json.has("name"))
			geo.name = json.getString("name");
		if (json.has("category"))
			geo.category = json.getString("category");
		if (json.has("phone"))
			geo.phone = json.getString("phone");
		if (json.has("url"))
			geo.url = json.getString("url");

		if (json.has("type"))
			geo.type = json.getString("type");
		if (json.has("houseNumber"))
			geo.houseNumber = json.getString("houseNumber");
		if (json.has("street"))
			geo.street = json.getString("street");
		if (json.has("district"))
			geo.district = json.getString("district");
		if (json.has("city"))
			geo.city = json.getString("city");
		if (json.has("state"))
			geo.state = json.getString("state");
		if (json.has("postcode"))
			geo.postcode = json.getString("postcode");
		if (json.has("country"))
			geo.country = json.getString("country");
		if (json.has("countryISO3"))
			geo.countryISO3 = json.getString("countryISO3");
		if (json.has("formattedAddress"))
			geo.formattedAddress = json.getString("formattedAddress");

		if (json.has("widthMeters"))
			geo.widthMeters = json.getDouble("widthMeters");
		if (json.has("heightMeters"))
			geo.heightMeters = json.getDouble("heightMeters");
		if (json.has("score"))
			geo.score = json.getDouble("score");
		if (json.has("defaultLanguage"))
			geo.defaultLanguage = json.getString("defaultLanguage");
		if (json.has("languages"))
			geo.languages = json.getString("languages");
		if (json.has("mapVersion"))
			geo.mapVersion = json.getString("mapVersion");
		if (json.has("intersectingStreet"))
			geo.intersectingStreet = json.getString("intersectingStreet");
		if (json.has("alternativeStreetName"))
			geo.alternativeStreetName = json
					.getString("alternativeStreetName");

		if (json.has("standardPostalCode"))
			geo.standardPostalCode = json.getString("standardPostalCode");
		// The only boolean field, read with getBoolean.
		if (json.has("isCensusMicropolitanFlag"))
			geo.isCensusMicropolitanFlag = json
					.getBoolean("isCensusMicropolitanFlag");
		if (json.has("poiName"))
			geo.poiName = json.getString("poiName");
		if (json.has("poiCategory"))
			geo.poiCategory = json.getString("poiCategory");
		if (json.has("poiBrandName"))
			geo.poiBrandName = json.getString("poiBrandName");
		if (json.has("poiCompanyName"))
			geo.poiCompanyName = json.getString("poiCompanyName");
		if (json.has("poiImportance"))
			geo.poiImportance = json.getString("poiImportance");
		if (json.has("poiPhone"))
			geo.poiPhone = json.getString("poiPhone");
		if (json.has("poiFax"))
			geo.poiFax = json.getString("poiFax");
		if (json.has("poiEmail"))
			geo.poiEmail = json.getString("poiEmail");
		if (json.has("poiWebsite"))
			geo.poiWebsite = json.getString("poiWebsite");

		// These accuracy, distance and census values are read as ints, unlike the double-valued
		// coordinates, sizes and score above.
		if (json.has("poiPositionAccuracy"))
			geo.poiPositionAccuracy = json.getInt("poiPositionAccuracy");
		if (json.has("poiGeocodingAccuracy"))
			geo.poiGeocodingAccuracy = json.getInt("poiGeocodingAccuracy");
		if (json.has("distance"))
			geo.distance = json.getInt("distance");

		if (json.has("cbsaCode"))
			geo.cbsaCode = json.getInt("cbsaCode");
		if (json.has("censusBlock"))
			geo.censusBlock = json.getInt("censusBlock");
		if (json.has("censusTract"))
			geo.censusTract = json.getInt("censusTract");
		if (json.has("censusStateCode"))
			geo.censusStateCode = json.getInt("censusStateCode");
		if (json.has("censusFipsCountyCode"))
			geo.censusFipsCountyCode = json.getInt("censusFipsCountyCode");
		if (json.has("censusFipsMinorCivilDivision"))
			geo.censusFipsMinorCivilDivision = json
					.getInt("censusFipsMinorCivilDivision");
		if (json.has("censusFipsPlaceCode"))
			geo.censusFipsPlaceCode = json.getInt("censusFipsPlaceCode");
		if (json.has("censusMetroDivisionCode"))
			geo.censusMetroDivisionCode = json.getInt("censusMetroDivisionCode");
		return geo;
	}

	public static Vector<GeocodeData> parseGeocode(String jsonData) {
		Vector<GeocodeData> arrayOfGeocode = new Vector<GeocodeData>();
		try {
			JSONObject json = new JSONObject(jsonData);
			JSONObject geoResponse = json.getJSONObject("geoResponse");
			// The loop is driven by this count, not by the array length. A count of 0 returns an
			// empty vector, and a smaller count ignores trailing elements.
			int count = geoResponse.getInt("count");
			JSONArray res = geoResponse.getJSONArray("geoResult");
			// If count exceeds the array, e.g. count 3 with 2 results, getJSONObject throws at
			// index 2 and the two parsed entries are still returned.
			for (int i = 0; i < count; i++) {
				JSONObject resResult = res.getJSONObject(i);
				GeocodeData result = parseGeoResult(resResult);
				arrayOfGeocode.add(result);
			}
		} catch (JSONException e) {
			Log.d("GeocodeParser", e.toString());
		}
		return arrayOfGeocode;
	}
}

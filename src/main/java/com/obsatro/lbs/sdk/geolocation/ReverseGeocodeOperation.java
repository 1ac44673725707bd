/*
 * Builds the reverse-geocoding request URL from a "latitude,longitude" query and a serialized
 * parameter suffix. It then parses the JSON reply into a Vector of ReverseGeocodeData, stores it
 * in the inherited data field, and hands that field to the registered listener.
 * SDKContext.SERVER_USE_QUERY_PARAMETERS chooses the URL shape: either a query string, or a path
 * with the key after "/json/".
 */
package com.obsatro.lbs.sdk.geolocation;

import android.util.Log;

import com.obsatro.lbs.sdk.LBSOperation;
import com.obsatro.lbs.sdk.parser.ReverseGeocodeParser;
import com.obsatro.lbs.sdk.util.SDKContext;

import java.util.Vector;

public class ReverseGeocodeOperation extends LBSOperation {
	public String query;
	public String extraParams;

	public ReverseGeocodeListener listener;

	public ReverseGeocodeOperation(String reverseGeocodeQuery,
			ReverseGeocodeOptionalParameters reverseGeocodeOptionalParameters,
			Object clientData) throws Exception {
		super(TYPE_TEXT, clientData);
		query = reverseGeocodeQuery;
		if (reverseGeocodeOptionalParameters != null) {
			// The suffix from toString starts with "&" or ";", so it is appended straight after
			// the point or key in getTemplateUrl.
			extraParams = reverseGeocodeOptionalParameters.toString();
		} else {
			// An empty suffix makes the URL end at the point (query form) or at the API key (path
			// form).
			extraParams = "";
		}
	}

	public void setListener(ReverseGeocodeListener l) {
		listener = l;
	}

	@Override
	public void callListener(Object clientData) {
		// With no listener the parsed result is dropped, and the cast relies on parseData having
		// stored a Vector of ReverseGeocodeData.
		if (listener != null)
			listener.handleReverseGeocode((Vector<ReverseGeocodeData>) data,
					clientData);
	}

	@Override
	public String getTemplateUrl(String apiKey) {
		String result;
		if (SDKContext.SERVER_USE_QUERY_PARAMETERS) {
			result = SDKContext.getStaticBaseURL()
					+ "/lbs/services/reverseGeocode/3/json?key=" + apiKey
					+ "&point=" + query + extraParams;
		} else {
			result = SDKContext.getStaticBaseURL()
					+ "/lbs/services/geocode/1/reverse/" + query + "/json/"
					+ apiKey + extraParams;
		}
		return result;
	}

	@Override
	public void parseData(String jsonData) {
		data = ReverseGeocodeParser.parseReverseGeocode(jsonData);
		Log.d("ReverseGeocode", "ReverseGeocode JSON parsed.");

	}
}

/*
 * Holds the reverse-geocode result type, projection and language, and serializes them into the
 * suffix that ReverseGeocodeOperation appends to its URL. The default projection and the separator
 * style both follow SDKContext.SERVER_USE_QUERY_PARAMETERS.
 */
package com.obsatro.lbs.sdk.geolocation;

import android.util.Log;

import com.obsatro.lbs.sdk.util.SDKContext;

public class ReverseGeocodeOptionalParameters {
	public static final String REVERSE_TYPE_ALL = "All";
	public static final String REVERSE_TYPE_BASIC = "Basic";
	public static final String REVERSE_TYPE_INTERNATIONAL = "International";
	public static final String REVERSE_TYPE_NATIONAL = "National";
	public static final String REVERSE_TYPE_REGIONAL = "Regional";

	/**
	 * Defaults to "Basic", and any string set here is sent unchecked, so a null shows up as the
	 * text "null" in the URL.
	 */
	public String type = REVERSE_TYPE_BASIC;
	public String projection;
	public String language;

    public ReverseGeocodeOptionalParameters() {
    	// The projection default is fixed at construction, while toString reads the flag again on
    	// each call.
    	if (SDKContext.SERVER_USE_QUERY_PARAMETERS)
    		this.projection = "EPSG4326";
    	else this.projection = "EPSG7059";
    	this.language = "en";
    }
    
	public String toString() {
    	String reverseGeocodeParameters = "";
    	// Query form with defaults gives "&type=Basic&projection=EPSG4326&language=en", and path
    	// form gives ";type=Basic;projection=EPSG7059;language=en".
    	if (SDKContext.SERVER_USE_QUERY_PARAMETERS) {
	    	reverseGeocodeParameters += "&type=" + this.type;
    		reverseGeocodeParameters += "&projection=" + this.projection;
   			// Language is left out when null or empty, but type and projection are always written.
   			if ((this.language != null) && (this.language.length() > 0))
   				reverseGeocodeParameters += "&language=" + this.language;
    	} else {
    		reverseGeocodeParameters += ";type=" + this.type;
      		reverseGeocodeParameters += ";projection=" + this.projection;
      		// Only the path form lowercases the language, so "EN" becomes ";language=en" there but
      		// "&language=EN" in the query form.
      		if ((this.language != null) && (this.language.length() > 0))
      			reverseGeocodeParameters += ";language=" + this.language.toLowerCase();
     	}
    	Log.d("ReverseGeocodeParams", "returning an awesome string: " + reverseGeocodeParameters);
    	return reverseGeocodeParameters;
    }
}

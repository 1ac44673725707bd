/*
 * Runs a text geocode request as an LBSOperation. The constructor stores the location, which
 * Geocoder has already URL-encoded, and turns the optional parameters into a URL suffix.
 * getTemplateUrl builds the request URL from these, parseData stores GeocodeParser's result in the
 * inherited data field, and callListener hands that result to the listener.
 */
package com.obsatro.lbs.sdk.geolocation;

import android.util.Log;

import com.obsatro.lbs.sdk.LBSOperation;
import com.obsatro.lbs.sdk.parser.GeocodeParser;
import com.obsatro.lbs.sdk.util.SDKContext;

import java.util.Vector;

/**
 * This is a separated thread that makes a geocode service call and updates UI.
 *
 */
public class GeocodeOperation extends LBSOperation {

    /** The query. */
    public String query;

    /** The extra parameters to the query. */
    public String extraParams;

    /** The GeocodeListener to carry through. */
    public GeocodeListener listener;

    public GeocodeOperation(String location, GeocodeOptionalParameters optionalParameters, Object payload) throws Exception {
        super(TYPE_TEXT, payload);

        query = location;

        // Null parameters give an empty suffix, so the URL carries only the location and key.
        if (optionalParameters != null) {
                extraParams = optionalParameters.toString();
        } else {
                extraParams = "";
        }
    }

    /**
     * Sets the GeocodeListener.
     *
     * @param listener the new listener
     */
    public void setListener(GeocodeListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void callListener(Object payload) {
        if (listener != null) {
                // The unchecked cast depends on parseData having filled data from GeocodeParser.
                // Without a listener the result is dropped.
                listener.handleGeocode((Vector<GeocodeData>)data, payload);
        }
    }

    @Override
    public String getTemplateUrl(String developerKey) {
        String url = null;
        if (SDKContext.SERVER_USE_QUERY_PARAMETERS) {
            // The parameter suffix uses "&" in this mode, so the URL reads
            // ".../geocode?key=K&query=10+Main+St&projection=EPSG4326&...&format=json".
            url = SDKContext.getStaticBaseURL() + "/lbs/services/geocode/"
                   + SDKContext.GEOCODEVERSION + "/geocode?" + "key=" + developerKey + "&query=" + query
                   + this.extraParams + "&format=json";
        } else {
            // The path form fixes the version at "1", puts the key after "/json/", and appends
            // ";"-prefixed parameters.
            url = SDKContext.getStaticBaseURL() + "/lbs/services/geocode/"
                   + "1" + "/query/" + query + "/json/" + developerKey + this.extraParams;
        }
        return url;
    }

    @Override
    public void parseData(String dataString) {
        data = GeocodeParser.parseGeocode(dataString);
        Log.d("Geocode", "Geocode JSON parsed.");
    }
}

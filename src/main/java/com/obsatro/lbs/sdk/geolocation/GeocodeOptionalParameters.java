package com.obsatro.lbs.sdk.geolocation;

import android.net.Uri;
import android.util.Log;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.CoordinatesBox;
import com.obsatro.lbs.sdk.util.SDKContext;

/**
 * This class holds all the possible parameters to be used in calls to geocode().
 *
 */
public class GeocodeOptionalParameters {

    /** Bounding box to restrict the results of the request, in the format 'SW lat, SW long, NE lat, NE long'. */
    public CoordinatesBox bbox = null;

    /** Coordinates of a point around which the search is biased. */
    public Coordinates biasPoint = null;

    /** The required output coordinate system. */
    public String projection;

    /** POI categories to restrict results to. */
    public int poiCategories;

    /** POI list string used. To be filled with names + numbers. */
    public String poiCategoriesList;

    /** Maximum number of results to be returned. */
    public int maxResults;

    /** The requested address order, either SCORE or PROXIMITY. */
    public String order;

    /** GeoHash its the identifier for one point on the map. */
    public String geoHash;

    /** Language needed to be used on the requested address. */
    public String language;

    /** Subordinate level 9: A subdivision of local place name. */
    public String subLocality;

    /** Subordinate level 8: A subdivision of the street name. */
    public String streetName;

    /** Subordinate level 7: The house number. */
    public String houseNumber;

    /** Subordinate level 6: The intersecting street name. */
    public String intersectingStreet;

    /** Subordinate level 5: The feature name. */
    public String featureName;

    /** Subordinate level 4: The locality (city, town, village). */
    public String locality;

    /** Subordinate level 3: The administrative district name. */
    public String county;

    /** Subordinate level 2: The state, province name (abbreviated). */
    public String state;

    /** Subordinate level 1: The postal code name. */
    public String postalCode;

    /** Subordinate level 0: The country name. */
    public String countryName;

    /** Subordinate level 0: The country code. */
    public String countryCode;


    /**
     * Creates an empty set of parameters and assigns initial value to projection
     * to the most used values.
     */
    public GeocodeOptionalParameters() {
        // The default projection follows the same server mode flag that toString uses to choose
        // the separator, so the two always match.
        if (SDKContext.SERVER_USE_QUERY_PARAMETERS) {
            projection = "EPSG4326";
        } else {
            projection = "EPSG7059";
        }
        // -1 means no category filter. Only the path form sends this number; the query form sends
        // poiCategoriesList instead.
        poiCategories = -1;
        order = Geocoder.LocationOrderScore;
        geoHash = null;
        language = "en";
        maxResults = 10;
    }


    @Override
    public String toString() {
        // The query form prefixes every field with "&", and lowercases and URL-encodes the address
        // fields. The path form prefixes with ";" and sends only the general fields. With the
        // defaults in query mode the result is
        // "&projection=EPSG4326&maxResults=10&order=SCORE&language=en".
        String result = "";
        if (SDKContext.SERVER_USE_QUERY_PARAMETERS) {
            if (bbox != null) result += "&bbox=" + bbox.latitudeSouth + "," + bbox.longitudeWest + "," + bbox.latitudeNorth + "," + bbox.longitudeEast;
            if (biasPoint != null) result += "&biasPoint=" + biasPoint.latitude + "," + biasPoint.longitude;
            // Projection, maxResults and order are always emitted. The other fields appear only
            // when they are non-null and non-empty.
            result += "&projection=" + projection;
            result += "&maxResults=" + maxResults;
            result += "&order=" + order;
            if (geoHash != null && geoHash.length() > 0) result += "&geoHash=" + geoHash;
            if (language != null && language.length() > 0) result += "&language=" + language.toLowerCase();
            if (houseNumber != null && houseNumber.length() > 0) result += "&ST=" + Uri.encode(houseNumber.toLowerCase());
            if (streetName != null && streetName.length() > 0) result += "&T=" + Uri.encode(streetName.toLowerCase());
            if (subLocality != null && subLocality.length() > 0) result += "&SL=" + Uri.encode(subLocality.toLowerCase());
            if (locality != null && locality.length() > 0) result += "&L=" + Uri.encode(locality.toLowerCase());
            if (state != null && state.length() > 0) result += "&AA=" + Uri.encode(state.toLowerCase());
            if (postalCode != null && postalCode.length() > 0) result += "&PC=" + Uri.encode(postalCode.toLowerCase());
            if (countryName != null && countryName.length() > 0) result += "&CN=" + Uri.encode(countryName.toLowerCase());
            if (countryCode != null && countryCode.length() > 0) result += "&CC=" + Uri.encode(countryCode.toLowerCase());
            if (intersectingStreet != null && intersectingStreet.length() > 0) result += "&IS=" + Uri.encode(intersectingStreet.toLowerCase());
            if (featureName != null && featureName.length() > 0) result += "&FN=" + Uri.encode(featureName.toLowerCase());
            if (poiCategoriesList != null && poiCategoriesList.length() > 0) result += "&poiCategories=" + Uri.encode(poiCategoriesList.toLowerCase());
        } else {
        	// Create the url
        	if (bbox != null) result += ";bbox=" + bbox.latitudeSouth + "," + bbox.longitudeWest + "," + bbox.latitudeNorth + "," + bbox.longitudeEast;
        	if (biasPoint != null) result += ";biasPoint=" + biasPoint.latitude + "," + biasPoint.longitude;
        	result += ";projection=" + projection;
        	result += ";maxResults=" + maxResults;
        	// 0 is a valid category, so only negative values leave the filter out.
        	if (poiCategories > -1) result += ";poiCategories=" + poiCategories;
        	result += ";order=" + order;
        	if (geoHash != null && geoHash.length() > 0) result += ";geoHash=" + geoHash;
        	if (language != null && language.length() > 0) result += ";language=" + language;
        }

        Log.d("GeocodeParameters", "returning an awesome string:" + result);
        return result;
    }
}

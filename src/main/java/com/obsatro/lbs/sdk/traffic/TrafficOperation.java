package com.obsatro.lbs.sdk.traffic;

import android.util.Log;

import com.obsatro.lbs.sdk.LBSOperation;
import com.obsatro.lbs.sdk.parser.TrafficParser;
import com.obsatro.lbs.sdk.util.CoordinatesBox;
import com.obsatro.lbs.sdk.util.SDKContext;

/**
 * One traffic incident request. The URL path is built once in the constructor, and only the key is
 * added later.
 */
public final class TrafficOperation extends LBSOperation {

    private String query;
    private String optionalParameters;
    private TrafficListener listener;

    /**
     * The traffic flow info is retrieved from the TomTom LBS service. The
     * TomTom LBS service delivers the detail traffic info wrapped in JSON.
     * 
     * @param boundingBox
     *            the extent box of current traffic flow area
     * @param zoom
     *            current zoom level
     * @param pixelExtent
     *            the pixel area in the viewport
     * @param trafficModel
     *            the traffic model ID(TMI)
     * @param optional
     *            {@link TrafficParameters} Optional Parameters
     * @param payload
     *            Object return in call back
     * @throws Exception
     */
    public TrafficOperation(CoordinatesBox boundingBox, int zoom,
            CoordinatesBox pixelExtent, long trafficModel,
            TrafficParameters optional, Object payload) throws Exception {
        super(TYPE_TEXT, payload);
        // Both styles send the box as south,west,north,east. Only the path style also sends the
        // pixel extent, in the same field order.
        if (SDKContext.SERVER_USE_QUERY_PARAMETERS) {
            // Rest-style version of the traffic service.
            query = "/lbs/services/trafficIcons/3/s2/"
                    + boundingBox.latitudeSouth + ","
                    + boundingBox.longitudeWest + "," + boundingBox.latitudeNorth
                    + "," + boundingBox.longitudeEast + "/" + zoom + "/"
                    + trafficModel + "/" + "json?";
        } else {
            query = "/lbs/services/traffic/tm" + "/"
                    + boundingBox.latitudeSouth + ","
                    + boundingBox.longitudeWest + ","
                    + boundingBox.latitudeNorth + ","
                    + boundingBox.longitudeEast + "/" + zoom + "/"
                    + pixelExtent.latitudeSouth + "," + pixelExtent.longitudeWest
                    + "," + pixelExtent.latitudeNorth + ","
                    + pixelExtent.longitudeEast + "/" + trafficModel + "/"
                    + "json/";
        }
        Log.d("TrafficOperation", query);
        if (optional != null) {
            // toString prefixes every parameter with ";" or "&", so the result can follow the key
            // directly. An empty string adds nothing.
            optionalParameters = optional.toString();
        } else {
            optionalParameters = "";
        }

    }

    public void setListener(TrafficListener listener) {
        this.listener = listener;
    }

    @Override
    public void callListener(Object payload) {
        if (this.listener != null) {
            Log.d("TrafficOperation", "Calling the listener for traffic");
            // data holds the TrafficData produced by TrafficParser.parse in parseData.
            listener.handleTraffic((TrafficData) data, payload);
        }
    }

    @Override
    public String getTemplateUrl(String apiKey) {
        // url starts with a slash. Don't add it to the base URL.
        String fullUrl;
        if (SDKContext.SERVER_USE_QUERY_PARAMETERS) {
            // For example, "...json?key=<key>&language=en&projection=EPSG4326&expandCluster=true".
            fullUrl = SDKContext.getStaticBaseURL() + query + "key=" + apiKey+optionalParameters;
        } else {
            fullUrl = SDKContext.getStaticBaseURL() + query + apiKey + optionalParameters;
        }
        return fullUrl;
    }

    @Override
    public void parseData(String jsonData) {
        data = TrafficParser.parse(jsonData);
        Log.d("Traffic", "JSON parsed");
    }
}

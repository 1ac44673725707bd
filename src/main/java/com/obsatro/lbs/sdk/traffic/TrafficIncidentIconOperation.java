/*
 * Builds the path of one traffic incident icon from category, type, clustering and resolution. It
 * fetches the icon as a bitmap and hands it to the TrafficIconListener given through setListener.
 * Traffic.getTrafficIncident constructs it, sets the listener, then starts it.
 */
package com.obsatro.lbs.sdk.traffic;

import android.graphics.Bitmap;
import android.util.Log;

import com.obsatro.lbs.sdk.LBSOperation;
import com.obsatro.lbs.sdk.util.SDKContext;

public class TrafficIncidentIconOperation extends LBSOperation {

    private String query;
    private TrafficIconListener listener;

    public TrafficIncidentIconOperation(int category, int trafficType,
            boolean clustering, boolean hires, Object payload) throws Exception {
        super(TYPE_BITMAP, payload);
        if (hires) {
            query = "/lbs/images/traffic/s2/hires/";
            Log.d("Traffic Incident HIRES ", query);
        } else {
            query = "/lbs/images/traffic/s2/";
            Log.d("Traffic Incident ", query);
        }
        String suffix = "";

        if (clustering) {
            suffix = "_stack";
        }

        query = query + "traffic-";

        // Categories below 10 get a leading zero, so category 3 becomes 03 while 12 stays 12.
        if (category < 10) {
            query = query + "0";
        }

        // Example: category 3, type 1, clustered, hires gives
        // /lbs/images/traffic/s2/hires/traffic-03-1_stack.png. The same request without hires
        // gives /lbs/images/traffic/s2/traffic-03-1_stack.gif.
        if (hires) {
            query = query + category + "-" + trafficType + suffix + ".png";
        } else {
            query = query + category + "-" + trafficType + suffix + ".gif";
        }

    }

    public void setListener(TrafficIconListener listener) {
        this.listener = listener;
    }

    @Override
    public void parseData(String jsonData) {
        // Data was not JSON. We use the binary holder for this.
        return;
    }

    @Override
    public void callListener(Object payload) {
        // With no listener set, the downloaded bitmap stays in data and is not delivered.
        if (this.listener != null) {
            Bitmap result = (Bitmap) data;
            listener.handleTrafficIcon(result, payload);
        }
    }

    @Override
    public String getTemplateUrl(String apiKey) {
        String fullUrl = SDKContext.getStaticBaseURL() + query;
        return fullUrl;
    }

}

/*
 * Requests the current traffic model ID as text. The constructor picks one of two fixed viewport
 * query paths according to SDKContext.SERVER_USE_QUERY_PARAMETERS. getTemplateUrl adds the base
 * URL and API key, parseData stores the result of TrafficParser.parseTMI in data, and callListener
 * passes that value on. In the shown code TMITimer is the listener, and it schedules its next run
 * from that callback.
 */
package com.obsatro.lbs.sdk.traffic;

import com.obsatro.lbs.sdk.LBSOperation;
import com.obsatro.lbs.sdk.parser.TrafficParser;
import com.obsatro.lbs.sdk.util.SDKContext;

public class TMIOperation extends LBSOperation {
    TrafficModelIDListener listener;
    String query;

    public TMIOperation(TrafficModelIDListener listener) throws Exception {
        super(TYPE_TEXT, null);
        if (SDKContext.SERVER_USE_QUERY_PARAMETERS) {
            // Rest-style version of the traffic service.
            query = "/lbs/services/viewportDesc/3/" + "0,0,1,1" + "/" + "1"
                    + "/" + "0,0,1,1" + "/" + "1" + "/" + "false" + "/"
                    + "json?";
        } else {
            query = "/lbs/services/wbrp/1/viewportDesc/"
                    + "0,0,1,1" + "/" + "0" 
                    + "/" + "1,1,0,0" +"/"
                    + "1" +"/" 
                    + "false" + "/" + "json/";
        }
        this.listener = listener;
    }

    @Override
    public void parseData(String jsonData) {
        data = TrafficParser.parseTMI(jsonData);
    }

    @Override
    public void callListener(Object payload) {
        if (this.listener != null) {
            // data is cast to Long and unboxed, so parseData must already have stored a Long when
            // this runs.
            listener.handleTrafficModelIDChanged((Long) data);
        }
    }

    @Override
    public String getTemplateUrl(String apiKey) {
        // url starts with a slash. Don't add it to the base URL.
        String fullUrl;
        // This tests the same flag as the constructor, so the flag must read the same at both
        // times for the path and the key format to match.
        if (SDKContext.SERVER_USE_QUERY_PARAMETERS) {
            // The query-parameter path ends in json?, so the key is added as key=value. The path
            // form ends in json/ and takes the raw key as its last segment.
            fullUrl = SDKContext.getStaticBaseURL() + query + "key="+apiKey;
        } else {
            fullUrl = SDKContext.getStaticBaseURL() + query + apiKey;
        }


        return fullUrl;
    }

}

/*
 * Holds optional traffic request settings and renders them as the suffix that TrafficOperation
 * appends after the API key. A null or empty language or projection is left out. expandClusters
 * defaults to true in both shorter constructors.
 */
package com.obsatro.lbs.sdk.traffic;

import android.util.Log;

import com.obsatro.lbs.sdk.util.SDKContext;

public final class TrafficParameters {
    private String language;

    private String projection;
    private boolean expandClusters;

    public TrafficParameters() {
        expandClusters = true;
    }

    public TrafficParameters(String language, String projection,
            boolean expandClusters) {
        this.language = language;
        this.projection = projection;
        this.expandClusters = expandClusters;
    }

    public TrafficParameters(String language, String projection) {
        this.language = language;
        this.projection = projection;
        this.expandClusters = true;
    }

    public String getLanguage() {
        return language;
    }

    public String getProjection() {
        return projection;
    }

    @Override
    public String toString() {
        String ret = "";
        String prepend = ";";
        // Query-parameter servers take &name=value pairs, while the path form takes ;name=value
        // pairs.
        if (SDKContext.SERVER_USE_QUERY_PARAMETERS) {
            prepend="&";
        }
        if (language != null && language.length() > 0) {
            if (SDKContext.SERVER_USE_QUERY_PARAMETERS) {
                // The query-parameter service gets the language in lower case.
                ret += prepend + "language=" + language.toLowerCase();
            } else {
                ret += prepend + "language=" + language;
            }
        }
        if (projection != null && projection.length() > 0) {
            ret += prepend + "projection=" + projection;
        }
        if (expandClusters) {
            ret += prepend + "expandCluster=true";
        }

        Log.d("TrafficParams", "returning an awesome string: " + ret);
        // Example in query-parameter mode with language EN, projection EPSG4326 and expanded
        // clusters: &language=en&projection=EPSG4326&expandCluster=true. In path mode the same
        // settings give ;language=EN;projection=EPSG4326;expandCluster=true. With nothing set and
        // expandClusters false, the result is empty.
        return ret;
    }

}

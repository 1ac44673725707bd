/*
 * Fetches traffic incidents for the map's visible area on a background thread and replaces the
 * map's traffic markers with them. run reads the map's box and zoom and the current traffic model
 * id, and builds a query path in one of two server formats. It downloads the reply with readURL,
 * parses it with processEntity, and posts updateTraffic to the map's handler, so that
 * handleTraffic changes the markers on that handler's thread. The volatile cancel flag is checked
 * before the request, during the download and before posting. handleTraffic stores the reply's
 * traffic id as the current TMI, which the next run sends in its query.
 */
package com.obsatro.lbs.sdk;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.obsatro.lbs.sdk.parser.TrafficParser;
import com.obsatro.lbs.sdk.traffic.TrafficData;
import com.obsatro.lbs.sdk.traffic.TrafficParameters;
import com.obsatro.lbs.sdk.traffic.TrafficPoi;
import com.obsatro.lbs.sdk.util.CoordinatesBox;
import com.obsatro.lbs.sdk.util.SDKContext;
import com.obsatro.lbs.sdk.util.SDKUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/** Responsible for updating the traffic layer. */
final class TrafficUpdaterTask extends Thread {

    /** The map. */
    TTMapView map;

    /** The query. */
    private String query;

    /** Indicates whether this task is canceled. */
    private volatile boolean cancel = false;

    /** The geo extent. */
    private CoordinatesBox geoExtent;

    /** The zoom level. */
    private int zoomLevel;

    /** The traffic data. */
    private volatile TrafficData trafficData;

    /** The traffic parameters. In the interface. */
    private String optionalParameters;

    /**
     * Instantiates a new task.
     *
     * @param parent the parent
     */
    public TrafficUpdaterTask(TTMapView parent) {
        map = parent;
    }

    /**
     * Cancels a running process.
     */
    public void cancel() {
        // Only sets the flag, which run and readURL poll: a download in progress stops at its next
        // byte and nothing is posted. An update that was already posted still runs.
        cancel = true;
    }

    @Override
    public void run() {
        // Lowest priority lets this network and parsing work yield to other threads.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

        // All zeros, and read only by the path form, which sends the pixel box as
        // "0.0,0.0,0.0,0.0".
        CoordinatesBox pixelExtent = new CoordinatesBox(0.0, 0.0, 0.0, 0.0);
        try {
            // Get geo box
            geoExtent = map.getMapCoordinateBox();
            zoomLevel = map.getZoom();
            //Get tmi
            long trafficModelId = TTMapView.getCurrentTMI();
            // Prepare query
            // Service Command (all in one url)
            if (SDKContext.SERVER_USE_QUERY_PARAMETERS) {
                // The query form ends in "json?" so getTemplateUrl can append "key=". With south
                // 52.3, west 4.8, north 52.4, east 5.0, zoom 12 and TMI 7 it gives
                // "/lbs/services/trafficIcons/3/s2/52.3,4.8,52.4,5.0/12/7/json?".
                query = "/lbs/services/trafficIcons/3/s2/" + geoExtent.latitudeSouth
                    + "," + geoExtent.longitudeWest + "," + geoExtent.latitudeNorth
                    + "," + geoExtent.longitudeEast + "/" + zoomLevel + "/"
                    + trafficModelId + "/json?";
            } else {
                // Service Command (GET)
                query = "/lbs/services/traffic/tm/" + geoExtent.latitudeSouth
                    + "," + geoExtent.longitudeWest + "," + geoExtent.latitudeNorth
                    + "," + geoExtent.longitudeEast + "/" + zoomLevel + "/"
                    + pixelExtent.latitudeSouth + "," + pixelExtent.longitudeWest
                    + "," + pixelExtent.latitudeNorth + "," + pixelExtent.longitudeEast
                    + "/" + trafficModelId + "/json/";
            }
            Log.d("TrafficOperation", query);
            // The projection name follows the server mode, and the parameters' string is appended
            // after the developer key in getTemplateUrl.
            TrafficParameters parameters = new TrafficParameters(null
                , (SDKContext.SERVER_USE_QUERY_PARAMETERS) ? ("EPSG4326") : ("EPSG7059"));
            optionalParameters = parameters.toString();
            if (cancel)
                return;
            // Start request
            if (TTMapView.DEBUG)
                Log.d("HttpConn", "Will call URL: " + this.getTemplateUrl());
            
            // readURL returns null on a non-200 status, an IOException or a cancel. Wrapping null
            // in a ByteArrayInputStream then throws, and the catch below ends run without posting
            // an update.
            trafficData = processEntity(readURL(this.getTemplateUrl()));

            // The worker thread writes the volatile trafficData and the posted runnable reads it.
            // A cancel that arrives after the download still prevents the post.
            if (trafficData != null && !cancel) {
                map.getHandler().post(updateTraffic);
            }
        } catch (Exception e) {
            // TODO show error message
        }
    }

    /**
     * Lines are joined with no separator, so JSON split across lines is parsed as one string. If
     * memory runs out while reading, the text read so far is still handed to the parser.
     */
    private TrafficData processEntity(byte[] dataComing)
            throws IllegalStateException, IOException {
        // Read for output data
        BufferedReader br = new BufferedReader(new InputStreamReader(
            new ByteArrayInputStream(dataComing)));
        String result = "";
        String line;
        try {
        	// FIXME: This While statement(row) sometime throws an exception(OutOfMemory)
            while ((line = br.readLine()) != null) {
                result += line;
            }
        } catch (OutOfMemoryError e) {
            // Keep whatever was read so far
        }
        // This will be the parseable string

        if (TTMapView.DEBUG) Log.d("HttpConn", result);
        return TrafficParser.parse(result);

    }

    /** The update traffic. */
    private Runnable updateTraffic = new Runnable() {

        @Override
        public void run() {
            // Reads the field when it runs on the handler thread, not when it was posted.
            handleTraffic(trafficData);
        }

    };

    private void handleTraffic(TrafficData data) {
        if (data == null) {
            return;
        }
        // The id must parse as a long. A missing id resets the current TMI to -1.
        if (data.trafficId != null) {
            TTMapView.setCurrentTMI(Long.parseLong(data.trafficId));
        } else {
            TTMapView.setCurrentTMI(-1L);
        }
        if (map.getTrafficIncidents() == null) {
            map.setTrafficIncidents((new ArrayList<TTMarker>()));
        }
        // Old markers are removed from the map before the list is cleared, because afterwards the
        // list no longer holds them.
        for (int i = 0 ; i < map.getTrafficIncidents().size(); i++) {
            map.removeMarker(map.getTrafficIncidents().get(i));
        }
        map.getTrafficIncidents().clear();
        Vector<TrafficPoi> list = data.poiList;
        Enumeration<TrafficPoi> e = list.elements();
        while (e.hasMoreElements()) {
            TrafficPoi poi = e.nextElement();
            // The icon is chosen in order: a built-in resource, then the listener's callback, then
            // a default icon that depends on whether the POI is a cluster.
            Drawable trafficView = map.getTrafficViewFromResources(poi);
            if ((trafficView == null) && (map.getListener() != null)) {
                trafficView = map.getListener().trafficIconCallBack(poi);
            }
            if (trafficView == null) {
                trafficView = map.getDefaultTrafficIcon(map.getContext()
                        , poi.isCluster()
                        );
            }
            // An anchor of (0.5, 0.5) centres the icon on the incident's position.
            TTMarker view = new TTMarker(trafficView
                    , poi.poiPosition
                    , new SDKUtils.PointDouble(0.5d, 0.5d) /* anchor */
                    , map);
            // The POI is kept as the tag, so a marker can be traced back to its incident.
            view.setTag(poi);
            // Marker type for traffic views
            view.setType(TTMarker.TRAFFIC);
            map.getTrafficIncidents().add(view);
        }
        // All new markers are built first and added afterwards, followed by a single repaint.
        for (int i = 0 ; i < map.getTrafficIncidents().size(); i++) {
            map.addMarker(map.getTrafficIncidents().get(i));
        }
        map.forceRepaint();
    }

    /**
     * Creates the url to be used for the traffic request.
     *
     * @return the template url
     */
    private String getTemplateUrl() {
        // Get developer key
        String developerKey = SDKContext.getDeveloperKey();
        String url = "";
        if (SDKContext.SERVER_USE_QUERY_PARAMETERS) {
            // In query form the key follows "json?" as "key=K", and the parameters follow it. In
            // path form the key is appended directly after "/json/".
            url = SDKContext.getStaticBaseURL() + query + "key=" + developerKey
            + optionalParameters;
        } else {
            url = SDKContext.getStaticBaseURL() + query + developerKey
            + optionalParameters;

        }
        return url;
    }

    /**
     * Reads the specified URL.
     *
     * @param url the url
     * @return the byte[]
     */
    private byte[] readURL(String url) {

        byte[] result = null;
        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(true);
            // Set the appropriate HTTP parameters.
            conn.setUseCaches(false);
            // Attempt to retrieve the response from the server.
            int resultServer = conn.getResponseCode();
            // Only a 200 reply yields a body, and any other status returns null.
            if (resultServer == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream bf = new ByteArrayOutputStream();
                int read = 0;
                // Reading one byte at a time lets the cancel flag be checked after each byte.
                while ((read = is.read()) != -1) {
                    // If this task is canceled
                    if (cancel) {
                        conn.disconnect();
                        return null;
                    }
                    bf.write(read);
                }
                result = bf.toByteArray();
                bf.close();
            }
            conn.disconnect();
        } catch (IOException e) {
            // The connection is closed, and the method returns null.
            e.printStackTrace();
            if (conn != null)
                conn.disconnect();
        }
        return result;
    }

}

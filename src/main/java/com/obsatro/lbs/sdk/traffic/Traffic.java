package com.obsatro.lbs.sdk.traffic;

import android.os.Handler;
import android.util.Log;

import com.obsatro.lbs.sdk.tile.TileDownloadListener;
import com.obsatro.lbs.sdk.tile.TileOperation;
import com.obsatro.lbs.sdk.util.CoordinatesBox;
import com.obsatro.lbs.sdk.util.SDKContext;

/**
 * Access to the traffic data of the TomTom LBS service.
 * <p>
 * <b>IMPORTANT:</b>
 * <p>
 * The traffic incidents are visualized with icons. The TomTom LBS service
 * delivers the dynamic traffic data to the client wrapped in JSON. The SDK
 * allows the developer to access these traffic icon URLs and get the icon
 * bitmaps.
 * <p>
 * <b>NOTE:</b>
 * <p>
 * The traffic flow information is rendered to the map with the traffic flow
 * tile. Please refer to the
 * {@link Traffic#getTrafficTile(int, int, int, long, String, TileDownloadListener, Object)}
 * function to learn more.
 * 
 * 
 */
public final class Traffic {

	/**
	 * Stays 0 until the first polled ID differs from it.
	 */
	public static long getCurrentTMI() {
		return currentTMI;
	}

	protected static long currentTMI = 0;
	protected static TMITimer tmiTimer;
	/**
	 * Created when the class loads, so it is bound to the Looper of the thread that first touches
	 * Traffic. TMITimer.run executes on that thread.
	 */
	protected static Handler tmiHandler = new Handler();

	public static final String TILE_STYLE_1 = "s1";
	public static final String TILE_STYLE_2 = "s2";

	/**
	 * The getTraffic function allows developer to fetch the JSON data to create
	 * their own Traffic Incident UI/UX in their map viewer implementation. The
	 * TMI is regularly updated from TrafficModelID listener. The inputs it
	 * requires:
	 * <ul>
	 * <li>The geo-coordinates of outmost boundary of current viewed map area</li>
	 * <li>The map zooming level</li>
	 * <li>The traffic model ID (TMI)</li>
	 * </ul>
	 * The latest TMI can be obtained from the {@link TrafficModelIDListener}.
	 * 
	 * @param geoExtent
	 *            Coordinates for the bounding box in which traffic data is
	 *            needed
	 * @param zoomLevel
	 *            Map zoom level
	 * @param trafficModelId
	 *            Traffic model ID
	 * @param optionalParameters
	 *            {@link TrafficParameters} Optional Parameters
	 * @param listener
	 *            {@link TrafficListener} Callback listener
	 * @param payload
	 *            Object returned during callback
	 */
	public static void getTraffic(CoordinatesBox geoExtent, int zoomLevel,
			long trafficModelId, TrafficParameters optionalParameters,
			TrafficListener listener, Object payload) {
		try {
			TrafficParameters op;
			// With no parameters given, language is omitted, clusters are expanded, and the
			// projection follows the service URL style: EPSG4326 for query parameters, otherwise
			// EPSG7059.
			if (optionalParameters == null) {
				op = new TrafficParameters(null,
						(SDKContext.SERVER_USE_QUERY_PARAMETERS) ? "EPSG4326"
								: "EPSG7059");
				Log.d("Traffic", "Creating the Traffic Parameters");
			} else {
				op = optionalParameters;
			}
			// An all-zero pixel extent is always sent. TrafficOperation uses it only in the
			// path-style URL.
			CoordinatesBox pixelExtent = new CoordinatesBox(0, 0, 0, 0);

			TrafficOperation trafficOp = new TrafficOperation(geoExtent,
					zoomLevel, pixelExtent, trafficModelId, op, payload);
			trafficOp.setListener(listener);
			trafficOp.start();
		} catch (Exception e) {
			Log.d("Traffic", "Exception : " + e.toString());
		}
	}

	/**
	 * The Traffic Incident Icon flow allows developer to draw the traffic
	 * Incident Icon on their map viewer implementation. The inputs it requires:
	 * <ul>
	 * <li>The traffic incident category</li>
	 * <li>The traffic incident type</li>
	 * <li>The traffic incident cluster option</li>
	 * <li>The traffic incident hires option</li>
	 * </ul>
	 * 
	 * @param category
	 *            Traffic incident category
	 * @param type
	 *            Traffic incident type
	 * @param cluster
	 *            Whether the clustered icon is requested
	 * @param hires
	 *            Whether the high resolution icon is requested
	 * @param l
	 *            {@link TrafficIconListener} Callback listener
	 * @param payload
	 *            Object returned during callback
	 */
	public static void getTrafficIncident(int category, int type,
			boolean cluster, boolean hires, TrafficIconListener l, Object payload) {
		try {
			TrafficIncidentIconOperation trafficOp = new TrafficIncidentIconOperation(
					category, type, cluster, hires, payload);
			trafficOp.setListener(l);
			trafficOp.start();
		} catch (Exception e) {
			Log.d("Traffic Icon", "Exception:" + e.toString());
		}
	}

	/**
	 * The TrafficModelID Listener provides the function to listen the latest
	 * Traffic Model ID.
	 * 
	 * @param listener
	 *            Callback listener
	 * @param interval
	 *            Callback interval in millisecond
	 */
	public static void startTrafficModelIDListener(
			TrafficModelIDListener listener, long interval) {
		// Stops any running timer first, so at most one timer is scheduled. A second call replaces
		// the previous listener and interval.
		stopTrafficModelIDListener();
		tmiTimer = new TMITimer(listener, interval);
		// The first poll runs after 100 ms. Later polls are spaced by interval after each
		// response.
		tmiHandler.postDelayed(tmiTimer, 100);
	}

	/**
	 * Stops the TMI timer and sets the object to null so java can
	 * garbage-collect.
	 */
	public static void stopTrafficModelIDListener() {
		if (tmiTimer != null) {
			tmiHandler.removeCallbacks(tmiTimer);
			tmiTimer = null;
		}
	}

	/**
	 * Create the dynamic traffic flow image tile. And the image tile can be
	 * layered on the top of map tile.
	 * 
	 * @param x
	 *            The tile number in the x dimension.
	 * @param y
	 *            The tile number in the y dimension.
	 * @param zoom
	 *            The zoom level. This param controls how detailed the map is.
	 * @param t
	 *            The traffic model ID.
	 * @param layer
	 *            The tile style, this param define the style of the tile, can
	 *            have values:
	 *            <ul>
	 *            <li>Style 1: <code>Traffic.TILE_STYLE_1</code></li>
	 *            <li>Style 2: <code>Traffic.TILE_STYLE_2</code></li>
	 *            </ul>
	 * @param listener
	 *            {@link TileDownloadListener} Callback listener
	 * @param payload
	 *            Object returned during callback
	 */
	public static void getTrafficTile(int x, int y, int zoom, long t,
			String layer, TileDownloadListener listener, Object payload) {
		// Appended straight after the key in the tile URL. For example, layer "s1" with model ID
		// 42 gives ";s=s1;t=42".
		String optionals = ";s=" + layer + ";t=" + t;
		try {
			TileOperation op = new TileOperation(TileOperation.TRAFFIC_TILE, x,
					y, zoom, optionals, listener, payload);
			op.start();
		} catch (Exception e) {
			Log.d("Traffic Icon", "Exception:" + e.toString());
		}

	}

}

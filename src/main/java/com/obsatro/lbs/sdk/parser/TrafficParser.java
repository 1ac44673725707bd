/*
 * Turns traffic JSON into TrafficData. parse reads the "tm" object, takes its id and hands each
 * element of its "poi" array to parsePoi, which fills a TrafficPoi key by key and recurses into
 * "cpoi" for the members of a cluster. Positions go through parsePosition. parseTMI reads only a
 * traffic model id, from a differently shaped response. Both public methods catch JSONException,
 * log it at debug level and return a marker value instead of throwing.
 */
package com.obsatro.lbs.sdk.parser;

import android.util.Log;

import com.obsatro.lbs.sdk.traffic.TrafficData;
import com.obsatro.lbs.sdk.traffic.TrafficPoi;
import com.obsatro.lbs.sdk.util.Coordinates;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrafficParser {

	/**
	 * Reads a position of the shape {"x":longitude,"y":latitude}.
	 */
	private static Coordinates parsePosition(JSONObject json) throws JSONException {
		// Coordinates takes latitude first, so "y" is passed before "x": {"x":4.9,"y":52.4} gives
		// latitude 52.4 and longitude 4.9.
		return new Coordinates(json.getDouble("y"), json.getDouble("x"));
	}

	/**
	 * A field is copied only when its key is present, so absent keys leave the TrafficPoi
	 * defaults in place.
	 */
	public static TrafficPoi parsePoi(JSONObject json) throws JSONException {
		TrafficPoi poi = new TrafficPoi();
		if (json.has("p"))
			poi.poiPosition = parsePosition(json.getJSONObject("p"));
		if (json.has("ic"))
			poi.iconCategory = json.getInt("ic");
		if (json.has("ty"))
			poi.trafficType = json.getInt("ty");
		if (json.has("cs"))
			poi.clusterSize = json.getInt("cs");
		if (json.has("cbl"))
			poi.clusterBottomLeftPosition = parsePosition(json.getJSONObject("cbl"));
		if (json.has("ctr"))
			poi.clusterTopRightPosition = parsePosition(json.getJSONObject("ctr"));
		if (json.has("d"))
			poi.incidentDescription = json.getString("d");
		if (json.has("c"))
			poi.incidentCause = json.getString("c");
		if (json.has("f"))
			poi.incidentFromName = json.getString("f");
		if (json.has("t"))
			poi.incidentToName = json.getString("t");
		if (json.has("l"))
			poi.incidentLength = json.getInt("l");
		if (json.has("dl"))
			poi.incidentDelay = json.getInt("dl");
		if (json.has("r"))
			poi.incidentRoadNumber = json.getString("r");
		// Cluster members are parsed by this same method, so nesting of any depth is followed. An
		// empty array gives a zero-length clusterPoi. An element that is not an object throws out
		// of the whole parse.
		if (json.has("cpoi")) {
			JSONArray cpoi = json.getJSONArray("cpoi");
			poi.clusterPoi = new TrafficPoi[cpoi.length()];
			for (int i = 0; i < cpoi.length(); i++) {
				poi.clusterPoi[i] = parsePoi(cpoi.getJSONObject(i));
			}
		}
		return poi;
	}

	/**
	 * The expected shape is {"tm":{"@id":"...","poi":[...]}}. Malformed JSON gives null.
	 */
	public static TrafficData parse(String jsonData) {
		try {
			// A missing "tm" object throws here, so parse returns null rather than an empty
			// TrafficData. A missing "poi" array just leaves the result with no POIs.
			JSONObject tm = new JSONObject(jsonData).getJSONObject("tm");
			TrafficData data = new TrafficData();
			if (tm.has("@id"))
				data.trafficId = tm.getString("@id");
			if (tm.has("poi")) {
				JSONArray pois = tm.getJSONArray("poi");
				for (int i = 0; i < pois.length(); i++) {
					data.addTrafficPoi(parsePoi(pois.getJSONObject(i)));
				}
			}
			return data;
		} catch (JSONException e) {
			Log.d("TrafficParser", e.toString());
			return null;
		}
	}

	/**
	 * The expected shape is {"viewpResp":{"trafficState":{"@trafficModelId":"..."}}}. An absent id
	 * or malformed JSON gives -1.
	 */
	public static Long parseTMI(String jsonData) {
		try {
			JSONObject state = new JSONObject(jsonData).getJSONObject("viewpResp")
					.getJSONObject("trafficState");
			return Long.valueOf(state.getLong("@trafficModelId"));
		} catch (JSONException e) {
			Log.d("TrafficParser", e.toString());
			return Long.valueOf(-1);
		}
	}
}

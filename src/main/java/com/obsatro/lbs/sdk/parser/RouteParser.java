/*
 * Converts a routing JSON reply into RouteData. The result holds an optional version, a
 * RouteSummary with overviews and bounding box, RouteInstructions with points, boxes and shape
 * points, and a path decoded from delta-encoded coordinate arrays. parseRoute is the entry point
 * and calls the other static helpers. The helpers throw JSONException, and parseRoute only logs
 * it, returning whatever it had filled in before the failure.
 */
package com.obsatro.lbs.sdk.parser;

import android.util.Log;

import com.obsatro.lbs.sdk.route.RouteData;
import com.obsatro.lbs.sdk.route.RouteInstruction;
import com.obsatro.lbs.sdk.route.RouteSummary;
import com.obsatro.lbs.sdk.route.RouteSummaryOverview;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.CoordinatesBox;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteParser {
	/**
	 * bottomLeft supplies the southern latitude and western longitude, topRight the northern
	 * latitude and eastern longitude. They are passed in west, north, east, south order, e.g.
	 * (52.3,4.8) and (52.4,4.9) give CoordinatesBox(4.8, 52.4, 4.9, 52.3).
	 */
	public static CoordinatesBox parseBBox(JSONObject bboxJSON)
			throws JSONException {
		JSONObject bL = bboxJSON.getJSONObject("bottomLeft");
		JSONObject tR = bboxJSON.getJSONObject("topRight");
		double ls = bL.getDouble("latitude");
		double lw = bL.getDouble("longitude");
		double ln = tR.getDouble("latitude");
		double le = tR.getDouble("longitude");
		return new CoordinatesBox(lw, ln, le, ls);
	}

	/**
	 * Both keys are required; a missing one throws JSONException to the caller.
	 */
	public static Coordinates parseTTCoordinates(JSONObject ttCoordinatesJSON)
			throws JSONException {
		Coordinates ttCoords = new Coordinates(0, 0);
		ttCoords.latitude = ttCoordinatesJSON.getDouble("latitude");
		ttCoords.longitude = ttCoordinatesJSON.getDouble("longitude");
		return ttCoords;
	}
	
	/**
	 * All three fields are optional strings, so an empty object gives an overview with every field
	 * unset.
	 */
	public static RouteSummaryOverview parseOverview(JSONObject overviewJSON) throws JSONException {
		RouteSummaryOverview overview = new RouteSummaryOverview();
		if (overviewJSON.has("day"))
			overview.day = overviewJSON.getString("day");
		if (overviewJSON.has("message"))
			overview.message = overviewJSON.getString("message");
		if (overviewJSON.has("time"))
			overview.time = overviewJSON.getString("time");
		return overview;
	}

	public static RouteSummary parseSummary(JSONObject sumObj)
			throws JSONException {
		RouteSummary summary = new RouteSummary();
		if (sumObj.has("routeKey"))
			summary.routeKey = sumObj.getString("routeKey");
		if (sumObj.has("iqType"))
			summary.iqType = sumObj.getString("iqType");
		// Read as a long, unlike the int-valued delays, distances and times below.
		if (sumObj.has("trafficModelId"))
			summary.trafficModelId = sumObj.getLong("trafficModelId");
		if (sumObj.has("startTimeZone"))
			summary.startTimeZone = sumObj.getString("startTimeZone");
		if (sumObj.has("endTimeZone"))
			summary.endTimeZone = sumObj.getString("endTimeZone");
		if (sumObj.has("deltaTimeZone"))
			summary.deltaTimeZone = sumObj.getInt("deltaTimeZone");
		if (sumObj.has("totalDelaySeconds"))
			summary.totalDelaySeconds = sumObj.getInt("totalDelaySeconds");
		if (sumObj.has("totalDistanceMeters"))
			summary.totalDistanceMeters = sumObj
					.getInt("totalDistanceMeters");
		if (sumObj.has("totalTimeSeconds"))
			summary.totalTimeSeconds = sumObj.getInt("totalTimeSeconds");
		if (sumObj.has("departureOverview")) {
			JSONObject overviewJSON = sumObj.getJSONObject("departureOverview");
			summary.departureOverview = parseOverview(overviewJSON);
		}
		if (sumObj.has("arrivalOverview")) {
			JSONObject overviewJSON = sumObj.getJSONObject("arrivalOverview");
			summary.arrivalOverview = parseOverview(overviewJSON);
		}
		if (sumObj.has("bbox")) {
			JSONObject bboxJSON = sumObj.getJSONObject("bbox");
			summary.bbox = parseBBox(bboxJSON);
		}
		return summary;
	}

	public static RouteInstruction parseInstruction(JSONObject json)
			throws JSONException {
		RouteInstruction instruction = new RouteInstruction();
		if (json.has("isDepartureAction"))
			instruction.isDepartureAction = json
					.getBoolean("isDepartureAction");
		if (json.has("isDestination"))
			instruction.isDestination = json.getBoolean("isDestination");
		// These two keys carry an "@" prefix in the JSON, while isDepartureAction and
		// isDestination do not.
		if (json.has("@isDestinationAction"))
			instruction.isDestinationAction = json
					.getBoolean("@isDestinationAction");
		if (json.has("@isOneWayBack"))
			instruction.isOneWayBack = json.getBoolean("@isOneWayBack");
		if (json.has("distanceMeters"))
			instruction.distanceMeters = json.getInt("distanceMeters");
		if (json.has("iconPath"))
			instruction.iconPath = json.getString("iconPath");
		if (json.has("bbox")) {
			JSONObject bboxJSON = json.getJSONObject("bbox");
			instruction.bbox = parseBBox(bboxJSON);
		}
		if (json.has("roadName"))
			instruction.roadName = json.getString("roadName");
		if (json.has("roadNumber"))
			instruction.roadNumber = json.getString("roadNumber");
		if (json.has("text"))
			instruction.text = json.getString("text");
		if (json.has("transportMode"))
			instruction.transportMode = json.getString("transportMode");
		if (json.has("point")) {
			JSONObject pointJSON = json.getJSONObject("point");
			instruction.point = parseTTCoordinates(pointJSON);
		}
		if (json.has("travelTimeSeconds"))
			instruction.travelTimeSeconds = json
					.getInt("travelTimeSeconds");
		if (json.has("instruction_shape")) {
			JSONObject shapePointsJson = json
					.getJSONObject("instruction_shape");
			// coord must be an array here, outside the try, or JSONException leaves
			// parseInstruction.
			JSONArray shapePointArray = shapePointsJson.getJSONArray("coord");
			boolean processed = false;
			try {
				for (int i = 0; i < shapePointArray.length(); i++) {
					Coordinates aPoint = parseTTCoordinates(shapePointArray
							.getJSONObject(i));
					instruction.addInstructionShapePoint(aPoint);
				}
				processed = true;
			} catch (Exception e) {
			}
			if (!processed) {
				// The fallback reads latitude and longitude from the instruction_shape object
				// itself, and a failure here propagates.
				Coordinates aPoint = parseTTCoordinates(shapePointsJson);
				instruction.addInstructionShapePoint(aPoint);
			}
		}
		return instruction;
	}

	public static Vector<Coordinates> parseDataPath(JSONObject json)
			throws JSONException {
		Vector<Coordinates> path = new Vector<Coordinates>();
		JSONArray lats = json.getJSONArray("latitude");
		JSONArray longs = json.getJSONArray("longitude");
		// Arrays of unequal length produce an empty path without any error.
		if (lats.length() == longs.length()) {
			Coordinates previous = null;
			int pointTotals = lats.length();
			for (int i = 0; i < pointTotals; i++) {
				Coordinates current = new Coordinates(0, 0);
				current.latitude = lats.getDouble(i);
				current.longitude = longs.getDouble(i);
				// points after the first are offsets from the previous point
				if (previous != null) {
					// Previous is the already-decoded point, so offsets accumulate. E.g. latitudes
					// [52.0, 0.01, -0.02] decode to 52.0, 52.01, 51.99.
					current.latitude += previous.latitude;
					current.longitude += previous.longitude;
					previous = current;
				} else
					previous = current;
				path.add(current);
			}
		}
		return path;
	}

	public static RouteData parseRoute(String jsonData) {
		RouteData data = new RouteData();
		try {
			JSONObject json = new JSONObject(jsonData);
			// A missing "route" object throws at once, so an empty RouteData is returned.
			json = json.getJSONObject("route");
			if (json.has("@version"))
				data.version = json.getString("@version");
			if (json.has("summary"))
				data.summary = RouteParser.parseSummary(json
						.getJSONObject("summary"));
			if (json.has("instructions")) {
				JSONObject instr = json.getJSONObject("instructions");
				// instruction must be an array. A failing instruction keeps the ones already added
				// but stops the parse, so pathPoints is never read.
				JSONArray instrArray = instr.getJSONArray("instruction");
				for (int i = 0; i < instrArray.length(); i++) {
					JSONObject instrObj = instrArray.getJSONObject(i);
					data.addInstruction(RouteParser.parseInstruction(instrObj));
				}
			}
			// Parsed last, so any earlier exception leaves pathData unset.
			if (json.has("pathPoints")) {
				data.pathData = RouteParser.parseDataPath(json
						.getJSONObject("pathPoints"));
			}
		} catch (JSONException jse) {
			Log.d("RouteParser", "Error parsing Route data: "
					+ jse.getMessage());
		}
		return data;
	}
}

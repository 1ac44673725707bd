/*
 * Maps a TrafficPoi to a drawable resource name and looks that name up in the app's resources.
 */
package com.obsatro.lbs.sdk.traffic;

import android.content.Context;

public class TrafficUtil {

	public static int getTrafficIconResourceId(TrafficPoi trafficPoi,
			Context context) {
		String trafficIconString = TrafficUtil.getTrafficIconName(trafficPoi);
		// getIdentifier returns 0 when the calling package has no drawable of that name.
		int iconId = context.getResources().getIdentifier(trafficIconString,
				"drawable", context.getPackageName());
		return iconId;
	}

	public static String getTrafficIconName(TrafficPoi trafficPoi) {
		int category = trafficPoi.iconCategory;
		int type = trafficPoi.trafficType;
		String ret = "traffic_";
		if (category < 10) {
			ret += "0";
		}
		// Example: category 3, type 1 in a cluster gives traffic_03_1__stack.
		ret += category + "_" + type;
		if (trafficPoi.isCluster()) {
			ret += "__stack";
		}
		return ret;
	}

}

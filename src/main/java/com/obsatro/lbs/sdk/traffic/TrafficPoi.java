package com.obsatro.lbs.sdk.traffic;

import com.obsatro.lbs.sdk.util.Coordinates;

import java.io.Serializable;

public class TrafficPoi implements Serializable {

	/**
	 * A fixed ID keeps previously serialized instances readable after compatible field changes.
	 */
	private static final long serialVersionUID = -4541571304696082791L;

	public int clusterSize;

	/*
	 * Cluster info ( when clusterSize != 0 )
	 */
	public Coordinates clusterTopRightPosition; // the geo position of the 
												// top-right point of cluster 
												// bounding box
	public Coordinates clusterBottomLeftPosition; // the geo position of the
													// bottom-left point
													// of cluster bounding box

	/*
	 * Incident info ( when clusterSize = 0 )
	 */
	public int trafficType;
	public int iconCategory;
	public TrafficShape trafficShape;
	public Coordinates poiPosition;
	public String incidentDescription;
	public String incidentCause;
	public String incidentFromName;
	public String incidentToName;
	public int incidentLength;
	public int incidentDelay;
	public String incidentRoadNumber;
	public String incidentCountryCode;
	
	public TrafficPoi[] clusterPoi;

	/**
	 * Counts as a cluster only when clusterSize is positive; zero or negative means a single
	 * incident.
	 */
	public boolean isCluster() {
		if (clusterSize > 0) {
			return true;
		} 
		
		return false;

	}

}

/*
 * Holds an incident's shape as a width and one point string.
 */
package com.obsatro.lbs.sdk.traffic;

import java.io.Serializable;

public class TrafficShape implements Serializable {
    private static final long serialVersionUID = 7821465528138600341L;
    public int width;
    public String shapePoints;

}

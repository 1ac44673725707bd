package com.obsatro.lbs.sdk.geolocation;

import java.util.Vector;

/** Interface used to callback UI component. */
public interface GeocodeListener {

    /**
     * A vector of maps, with name-value pairs.
     *
     * @param data the data
     * @param payload the payload
     */
    void handleGeocode(Vector<GeocodeData> data, Object payload);
}

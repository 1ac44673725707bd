package com.obsatro.lbs.sdk;

import android.graphics.drawable.Drawable;

import com.obsatro.lbs.sdk.route.RouteInstruction;

/**
 * Route specific callback which extends the basic TTMarkerListener.
 * This listener is required to be notified of icon instruction rendering
 */
public interface TTRouteDrawingListener extends TTMarkerListener{

    /**
     * Callback for getting the icon of a route instruction marker
     * @param instruction The instruction the marker is created for
     * @return A drawable to represent this instruction, or null for the default icon.
     * The RouteInstruction is tagged to the TTMarker for event recognition.
     */
    public Drawable routeIconCallback(RouteInstruction instruction);
}

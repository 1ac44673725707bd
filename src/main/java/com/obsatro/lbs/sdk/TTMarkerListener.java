package com.obsatro.lbs.sdk;

import android.view.View;

/**
 * Listener for marker taps, balloon taps and balloon creation.
 */
public interface TTMarkerListener {
    /** Callback for marker taps, if a listener is attached to the marker */
    public void markerTapEvent(TTMarker sender);

    /** Callback for marker balloon taps, if a listener is attached to the balloon*/
    public void balloonTapEvent(TTMarker sender);

    /** Callback for creating the required marker balloon for the parent, if a balloon is requested*/
    public View onCreateBalloonView(TTMarker sender);
}

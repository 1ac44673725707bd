package com.obsatro.lbs.sdk;

import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;

/**
 * Default rounded square icon used for routes.
 */
class DefaultRouteIcon extends PaintDrawable {
    private int width=20;
    private int height=20;
    
    public DefaultRouteIcon() {
        super(Color.DKGRAY);
        // The intrinsic 20x20 size gives the marker its size; the map view sets the bounds when it
        // draws it.
        this.setIntrinsicWidth(width);
        this.setIntrinsicHeight(height);
        this.setCornerRadius(3.0f);
    }

}

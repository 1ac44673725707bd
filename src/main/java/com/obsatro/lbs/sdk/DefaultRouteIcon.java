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
        // Fixed 20x20 bounds give the drawable an intrinsic size before any view lays it out.
        this.setBounds(0, 0, width, height);
        this.setCornerRadius(3.0f);
    }

}

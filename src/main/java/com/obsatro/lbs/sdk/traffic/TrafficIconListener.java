/*
 * Receives a downloaded incident icon bitmap with the caller's payload.
 */
package com.obsatro.lbs.sdk.traffic;

import android.graphics.Bitmap;

public interface TrafficIconListener {

    public void handleTrafficIcon(Bitmap result, Object payload);
}

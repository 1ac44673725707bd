/*
 * Receives a downloaded tile bitmap together with the payload given at request time.
 */
package com.obsatro.lbs.sdk.tile;

import android.graphics.Bitmap;

public interface TileDownloadListener {

    public void handleTileDownload(Bitmap result, Object payload);

}

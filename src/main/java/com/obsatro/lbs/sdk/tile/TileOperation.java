/*
 * Describes one bitmap tile download. The constructor stores the tile type, x, y, zoom and an
 * optional suffix. getTemplateUrl turns these into the request URL, and callListener hands the
 * resulting bitmap to the TileDownloadListener. Text parsing does nothing because the response is
 * an image.
 */
package com.obsatro.lbs.sdk.tile;

import android.graphics.Bitmap;

import com.obsatro.lbs.sdk.LBSOperation;
import com.obsatro.lbs.sdk.util.SDKContext;

public class TileOperation extends LBSOperation {

    public static final String MAP_TILE = "basic";
    public static final String TRAFFIC_TILE = "traffic";
    public static final String ROUTE_TILE = "route";

    private String tileType;
    private int x;
    private int y;
    private int zoom;
    private String optionals;
    private TileDownloadListener listener;

    public TileOperation(String type, int x, int y, int zoom,
            String optionalParameters, TileDownloadListener listener,
            Object payload) throws Exception {
        super(TYPE_BITMAP, payload);
        tileType = type;
        this.listener = listener;
        optionals = optionalParameters;
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    @Override
    public void parseData(String jsonData) {
        // Data was not JSON. We use the binary holder for this.
        return;
    }

    @Override
    public void callListener(Object payload) {
        if (listener != null) {
            Bitmap result = (Bitmap) data;
            listener.handleTileDownload(result, payload);
            // Clearing data after delivery means the operation no longer holds the bitmap. With no
            // listener set, the bitmap stays in data.
            data = null;
            payload = null;
        }
    }

    @Override
    public String getTemplateUrl(String apiKey) {
        // Example from Traffic.getTrafficTile with layer s1, model ID 42, zoom 5, x 16 and y 10:
        // the base URL plus /lbs/map/1/traffic/5/16/10/, then apiKey, then ;s=s1;t=42. optionals
        // is appended exactly as given, after the key.
        String fullUrl = SDKContext.getStaticBaseURL() + "/lbs/map/1/" + tileType + "/"
                + zoom + "/" + x + "/" + y + "/" + apiKey + optionals;
        return fullUrl;
    }

}

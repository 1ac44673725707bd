/*
 * Draws a Web Mercator map as a ViewGroup. The centre and zoom fix the world pixel at the view's
 * top-left corner, and every tile, marker and balloon is placed relative to that corner. onDraw
 * paints map tiles, traffic tiles when shown, the route layer, geometric layers, then route
 * markers and added markers. Balloons are child views, measured unconstrained and placed in
 * onLayout. Tile bitmaps come from two MemoryTileCache instances that reuse their least recently
 * used TileFetcher. A touch goes first to the TTMapListener, then to pinch and gesture detectors;
 * pans and zooms move the centre or zoom and start a new TrafficUpdaterTask, whose traffic markers
 * report taps and balloon requests back here as a TTMarkerListener.
 */
package com.obsatro.lbs.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.lbs.sdk.constants.TTMapSDKConstants;
import com.obsatro.lbs.sdk.traffic.TrafficPoi;
import com.obsatro.lbs.sdk.traffic.TrafficUtil;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.CoordinatesBox;
import com.obsatro.lbs.sdk.util.MercatorPoint;
import com.obsatro.lbs.sdk.util.SDKUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The map view: shows the map tiles around a centre at a zoom level, with markers and their
 * balloons on top.
 */
public class TTMapView extends ViewGroup implements TTMapSDKConstants, TTMarkerListener {

    /**
     * Static, so the flags apply to every map view. With ALLOW_ALPHA_ANIMATION off, loaded tiles
     * are drawn with a freshly reset paint, which is fully opaque.
     */
    public static boolean ALLOW_ALPHA_ANIMATION = true, SLOW_ANDROID = false;

    /** The traffic model id of the traffic shown; -1 while there is none. */
    private static long currentTMI = -1;

    /** Zoom levels the tile service has. */
    private static final int MIN_ZOOM = 0, MAX_ZOOM = 18;

    /**
     * Equatorial radius in metres, used by computeCoordinates to undo the spherical Mercator
     * projection.
     */
    private static final double WGS84_RADIUS = 6378137.0;

    /**
     * The map starts at zoom 2 over latitude and longitude 0 until setZoom and setCenter are
     * called.
     */
    private int zoom = 2;
    private Coordinates center = new Coordinates(0, 0);
    private TTMapListener listener;
    /**
     * Drawn after the route markers in insertion order, so later markers cover earlier ones; tap
     * searches from the end for the same reason.
     */
    private final ArrayList<TTMarker> markers = new ArrayList<TTMarker>();
    /**
     * Null until setTrafficIncidents is called; setShowTraffic(false) removes each of these
     * markers from the map and empties the list.
     */
    private ArrayList<TTMarker> trafficIncidents;

    /** Path of the tile database shown instead of downloaded tiles, or null. */
    private String alternativeMapSource;
    /**
     * Opened lazily by getAlternativeDB and closed by setAlternativeMapSource; both methods are
     * synchronized on the view, so closing cannot overlap opening.
     */
    private SQLiteDatabase alternativeDB;
    private boolean alternateTiles;

    /**
     * One cache per tile type. Traffic tiles are drawn without the default tile, so a missing
     * traffic tile leaves the map visible.
     */
    private final MemoryTileCache mapTiles = new MemoryTileCache(TileFetcher.MAP_TILE);
    private final MemoryTileCache trafficTiles = new MemoryTileCache(TileFetcher.TRAFFIC_TILE);
    /**
     * Shared by onDraw with the route and geometric layers.
     */
    private final Matrix matrix = new Matrix();
    private boolean showTraffic;
    private TrafficUpdaterTask trafficUpdater;
    private TTRouteLayer routeLayer;
    private final ArrayList<TTGeometricLayer> geometricLayers = new ArrayList<TTGeometricLayer>();
    private TTMarker locationMarker;
    /**
     * paint and destination are reused for every tile and marker in onDraw, so paint is reset
     * before each use.
     */
    private final Paint paint = new Paint();
    private final Rect destination = new Rect();

    private GestureDetector gestures;
    private ScaleGestureDetector scaling;
    /** The scale of the pinch in progress. */
    private float scale;
    /** True while a drag has moved the map. */
    private boolean panned;

    public TTMapView(Context context) {
        super(context);
        init(context);
    }

    public TTMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // ViewGroup skips onDraw by default, and without this call no tiles or markers would be
        // painted.
        setWillNotDraw(false);
        gestures = new GestureDetector(context, gestureListener);
        scaling = new ScaleGestureDetector(context, scaleListener);
    }

    /**
     * Static, so all map views in the process share one traffic model id.
     */
    public static long getCurrentTMI() {
        return currentTMI;
    }

    public static void setCurrentTMI(long tmi) {
        currentTMI = tmi;
    }

    /** 256 pixels, or 512 on displays of 320 dpi and more. */
    public int getTileSize() {
        return getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH ? 512 : 256;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        // Out-of-range zooms are clamped, so 20 becomes 18 and -1 becomes 0. The layout is
        // requested because balloon positions depend on the zoom.
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        if (showTraffic) {
            updateTraffic();
        }
        requestLayout();
        forceRepaint();
    }

    public Coordinates getCenter() {
        return center;
    }

    public void setCenter(Coordinates center) {
        // Stores a copy, so later changes to the caller's object do not move the map; the layout
        // is requested so balloons follow.
        this.center = new Coordinates(center);
        requestLayout();
        forceRepaint();
    }

    /** Width of the world in pixels at the given zoom. */
    private double worldSize(int zoom) {
        // Tile size times 2 to the zoom. At zoom 14 with 256-pixel tiles: 256 × 16384 = 4,194,304
        // pixels.
        return (double) getTileSize() * (1 << zoom);
    }

    /**
     * The point in world pixels at the given zoom, counted from the north-west corner of the world.
     */
    public Point computePosition(double latitude, double longitude, int zoom) {
        SDKUtils.PointDouble p = worldPoint(latitude, longitude, zoom);
        // floor rather than a cast, so fractions round toward the north-west the same way for
        // negative values, matching floorDiv in drawTiles.
        return new Point((int) Math.floor(p.x), (int) Math.floor(p.y));
    }

    private SDKUtils.PointDouble worldPoint(double latitude, double longitude, int zoom) {
        // Latitude is clipped first, because the Mercator y value grows without bound toward the
        // poles.
        latitude = SDKUtils.Clip(latitude, SDKUtils.MinLatitude, SDKUtils.MaxLatitude);
        MercatorPoint meters = SDKUtils.decimalDegreesToMeters(latitude, longitude);
        double size = worldSize(zoom);
        // x is shifted by MaxXYMeters and y is subtracted from it, which moves the origin to the
        // north-west corner and makes y grow southward. Both are then scaled by size /
        // WorldWidthMeter.
        return new SDKUtils.PointDouble((meters.x + SDKUtils.MaxXYMeters) / SDKUtils.WorldWidthMeter * size,
                (SDKUtils.MaxXYMeters - meters.y) / SDKUtils.WorldWidthMeter * size);
    }

    /** The coordinates under a point in world pixels at the given zoom; computePosition inverted. */
    public Coordinates computeCoordinates(double x, double y, int zoom) {
        double size = worldSize(zoom);
        // Undoes the scaling of worldPoint to get Mercator metres back.
        double mx = x / size * SDKUtils.WorldWidthMeter - SDKUtils.MaxXYMeters;
        double my = SDKUtils.MaxXYMeters - y / size * SDKUtils.WorldWidthMeter;
        double longitude = Math.toDegrees(mx / WGS84_RADIUS);
        // The inverse Mercator gives latitude = 2·atan(e^(y/R)) − 90°. At my = 0 this is 2·45° −
        // 90° = 0°, the equator.
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp(my / WGS84_RADIUS))) - 90;
        return new Coordinates(latitude, longitude);
    }

    /** The world pixel at the top-left corner of the view. */
    protected Point getTopLeft() {
        Point p = computePosition(center.latitude, center.longitude, zoom);
        // Shifts the centre's world pixel by half the view. For a 400 by 600 view, a centre at
        // (1000, 2000) gives a top-left of (800, 1700).
        p.offset(-getWidth() / 2, -getHeight() / 2);
        return p;
    }

    /** The visible area, from its north-west to its south-east corner. */
    public CoordinatesBox getMapCoordinateBox() {
        Point topLeft = getTopLeft();
        return new CoordinatesBox(computeCoordinates(topLeft.x, topLeft.y, zoom),
                computeCoordinates(topLeft.x + getWidth(), topLeft.y + getHeight(), zoom));
    }

    /** Asks for a redraw; may be called from any thread. */
    public void forceRepaint() {
        // postInvalidate queues the redraw on the UI thread, so background workers may call this
        // method.
        postInvalidate();
    }

    public void addMarker(TTMarker marker) {
        markers.add(marker);
        marker.setParent(this);
        forceRepaint();
    }

    public void removeMarker(TTMarker marker) {
        markers.remove(marker);
        marker.setShowBalloon(false);
        marker.setParent(null);
        forceRepaint();
    }

    public ArrayList<TTMarker> getTrafficIncidents() {
        return trafficIncidents;
    }

    public void setTrafficIncidents(ArrayList<TTMarker> trafficIncidents) {
        this.trafficIncidents = trafficIncidents;
    }

    public TTMapListener getListener() {
        return listener;
    }

    public void setListener(TTMapListener listener) {
        this.listener = listener;
    }

    /** The app's drawable for this incident, or null when the app has none. */
    public Drawable getTrafficViewFromResources(TrafficPoi poi) {
        int id = TrafficUtil.getTrafficIconResourceId(poi, getContext());
        return id == 0 ? null : getContext().getResources().getDrawable(id);
    }

    /** A plain round icon: orange for an incident, red for a cluster. */
    public Drawable getDefaultTrafficIcon(Context context, boolean cluster) {
        ShapeDrawable icon = new ShapeDrawable(new OvalShape());
        icon.getPaint().setColor(cluster ? Color.RED : Color.rgb(255, 140, 0));
        // 24 dp in pixels: at density 2.0 the icon is 48 by 48.
        int size = (int) (24 * context.getResources().getDisplayMetrics().density);
        icon.setIntrinsicWidth(size);
        icon.setIntrinsicHeight(size);
        return icon;
    }

    void _addView(View view) {
        addView(view);
    }

    void _removeView(View view) {
        removeView(view);
    }

    /** Asks the marker's listener for its balloon view. */
    void requestBalloon(TTMarker marker) {
        if (marker.getListener() != null) {
            // A marker without a listener keeps whatever balloon it already has.
            marker.setBalloon(marker.getListener().onCreateBalloonView(marker));
        }
    }

    public boolean isAlternativeMapSource() {
        return alternativeMapSource != null;
    }

    /**
     * Shows the tiles of a tile database instead of downloaded ones; null goes back to the
     * download.
     */
    public synchronized void setAlternativeMapSource(String dbAbsolutePath) {
        // The old database is closed before the path changes; the new one is opened on the next
        // getAlternativeDB call.
        if (alternativeDB != null) {
            alternativeDB.close();
            alternativeDB = null;
        }
        alternativeMapSource = dbAbsolutePath;
        forceRepaint();
    }

    /** The alternative tile database, opened read-only on first use and kept. */
    public synchronized SQLiteDatabase getAlternativeDB(Context context) {
        if (alternativeDB == null && alternativeMapSource != null) {
            alternativeDB = TTCache.openDB(context, alternativeMapSource);
        }
        return alternativeDB;
    }

    public boolean isAlternateTilesSet() {
        return alternateTiles;
    }

    /** With alternate tiles on, a tile being downloaded shows a lower zoom level meanwhile. */
    public void setAlternateTiles(boolean alternateTiles) {
        this.alternateTiles = alternateTiles;
    }

    /**
     * The view's TileFetchers of one tile type, the least recently used first. Past the number of
     * tiles the view can show, the least recently used fetcher is pointed at the new tile.
     */
    class MemoryTileCache {
        private final String type;
        /**
         * The true third argument makes the map access-ordered: each get moves its entry to the
         * end, so iteration starts at the least recently used fetcher.
         */
        private final LinkedHashMap<String, TileFetcher> fetchers = new LinkedHashMap<String, TileFetcher>(16, 0.75f, true);

        MemoryTileCache(String type) {
            this.type = type;
        }

        TileFetcher get(int x, int y, int z) {
            String name = TTCache.getName(x, y, z);
            TileFetcher fetcher = fetchers.get(name);
            if (fetcher == null) {
                int size = getTileSize();
                // Room for the tiles that fit in the view plus a ring of partly visible ones. For
                // a 400 by 600 view with 256-pixel tiles: (1 + 2) × (2 + 2) = 12.
                int capacity = (getWidth() / size + 2) * (getHeight() / size + 2);
                if (fetchers.size() >= capacity) {
                    // At capacity, the least recently used fetcher is removed and reconfigured for
                    // the new tile instead of a new one being created, so the count stays at
                    // capacity.
                    Iterator<TileFetcher> eldest = fetchers.values().iterator();
                    fetcher = eldest.next();
                    eldest.remove();
                    fetcher.recycle();
                    fetcher.config(x, y, z);
                } else {
                    fetcher = new TileFetcher(getContext(), type, x, y, z, TTMapView.this, this,
                            getResources().getDisplayMetrics().densityDpi);
                }
                fetchers.put(name, fetcher);
            }
            return fetcher;
        }

        /** Drops every fetcher for good. */
        void clear() {
            for (TileFetcher fetcher : fetchers.values()) {
                fetcher.recycle();
                // recycle and destroy end each fetcher. get still works afterwards, because it
                // creates new fetchers on demand.
                fetcher.destroy();
            }
            fetchers.clear();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Paint order is map tiles, traffic tiles, route, geometric layers in insertion order,
        // route markers, then added markers; each covers what came before.
        Point topLeft = getTopLeft();
        boolean fading = drawTiles(canvas, mapTiles, topLeft, true);
        if (showTraffic) {
            fading |= drawTiles(canvas, trafficTiles, topLeft, false);
        }
        if (routeLayer != null) {
            paint.reset();
            routeLayer.draw(canvas, topLeft, zoom, matrix, paint);
        }
        for (TTGeometricLayer layer : geometricLayers) {
            paint.reset();
            layer.draw(canvas, topLeft, matrix, paint);
        }
        List<TTMarker> routeMarkers = getRouteMarkers();
        // Route markers never pass through addMarker, so their parent is set here on every draw.
        for (TTMarker marker : routeMarkers) {
            marker.setParent(this);
        }
        drawMarkers(canvas, routeMarkers, topLeft);
        drawMarkers(canvas, markers, topLeft);
        // Redraws on the next frame for as long as any tile is drawn with an alpha below 255.
        if (fading) {
            invalidate();
        }
    }

    /**
     * Draws every tile of the cache's type that covers the view; the default tile stands in for
     * map tiles not there yet. Returns true while a tile is still fading in.
     */
    private boolean drawTiles(Canvas canvas, MemoryTileCache tiles, Point topLeft, boolean withDefault) {
        int size = getTileSize();
        // Tile indices run from 0 to 2^zoom − 1; at zoom 2 that is 0 to 3 on each axis.
        int last = (1 << zoom) - 1;
        boolean fading = false;
        // floorDiv handles a view reaching past the world's west or north edge. With topLeft.x =
        // −100, size 256 and width 400, the first column is floorDiv(−100, 256) = −1, raised to 0,
        // and the last is floorDiv(299, 256) = 1.
        int lastX = Math.min(last, Math.floorDiv(topLeft.x + getWidth() - 1, size));
        int lastY = Math.min(last, Math.floorDiv(topLeft.y + getHeight() - 1, size));
        for (int y = Math.max(0, Math.floorDiv(topLeft.y, size)); y <= lastY; y++) {
            for (int x = Math.max(0, Math.floorDiv(topLeft.x, size)); x <= lastX; x++) {
                TileFetcher tile = tiles.get(x, y, zoom);
                Bitmap bitmap = tile.getImage();
                paint.reset();
                // Only a loaded tile takes its fade alpha; fallback bitmaps are drawn with the
                // reset paint, fully opaque.
                if (bitmap != null && ALLOW_ALPHA_ANIMATION) {
                    int alpha = tile.getAlpha();
                    paint.setAlpha(alpha);
                    fading |= alpha < 255;
                }
                if (bitmap == null) {
                    // While the tile is missing, its alternate bitmap is tried next, then the
                    // default tile for map tiles only.
                    bitmap = tile.getAlternateBitmap();
                }
                if (bitmap == null && withDefault) {
                    bitmap = TileFetcher.getDefaultTile(size == 512);
                }
                // A bitmap recycled in the meantime is skipped, because drawing it would throw.
                if (bitmap != null && !bitmap.isRecycled()) {
                    // A null source rectangle draws the whole bitmap scaled to the tile. For x =
                    // 3, size 256 and topLeft.x = 700, the tile spans 68 to 324.
                    destination.set(x * size - topLeft.x, y * size - topLeft.y, (x + 1) * size - topLeft.x, (y + 1) * size - topLeft.y);
                    canvas.drawBitmap(bitmap, null, destination, paint);
                }
            }
        }
        return fading;
    }

    /** Draws each visible marker with its offset at its location, and keeps its screen rect. */
    private void drawMarkers(Canvas canvas, List<TTMarker> list, Point topLeft) {
        for (TTMarker marker : list) {
            Drawable drawable = marker.getDrawable();
            if (!marker.isVisible() || marker.getLocation() == null || drawable == null) {
                continue;
            }
            Point p = computePosition(marker.getLocation().latitude, marker.getLocation().longitude, zoom);
            // The marker's offset point is placed on its location, e.g. offset (0.5, 1.0) on a 20
            // by 30 drawable starts it 10 pixels left and 30 up.
            p.offset(-topLeft.x - (int) (marker.getOffset().x * marker.getWidth()),
                    -topLeft.y - (int) (marker.getOffset().y * marker.getHeight()));
            // tap reads this stored position back for hit testing. Skipped markers keep their last
            // stored position, so tap also checks visibility.
            marker.setPositionInScreen(p);
            drawable.setBounds(p.x, p.y, p.x + marker.getWidth(), p.y + marker.getHeight());
            drawable.draw(canvas);
        }
    }

    /** The visible area changed, so the traffic incidents are asked for again. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (showTraffic) {
            updateTraffic();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // UNSPECIFIED lets each balloon child take the size it wants; layoutBalloon reads that
        // size through getMeasuredWidth and getMeasuredHeight.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measureChildren(unspecified, unspecified);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Balloons are the only children placed here; the markers themselves are only drawn in
        // onDraw.
        Point topLeft = getTopLeft();
        for (TTMarker marker : getRouteMarkers()) {
            layoutBalloon(marker, topLeft);
        }
        for (TTMarker marker : markers) {
            layoutBalloon(marker, topLeft);
        }
    }

    /**
     * Places a shown balloon above its marker: the balloon's point at getBalloonOffset (relative to
     * its size) goes to the middle of the marker's top edge. The balloon fades in.
     */
    private void layoutBalloon(TTMarker marker, Point topLeft) {
        View balloon = marker.getBalloon();
        if (!marker.isBalloonShown() || balloon == null || marker.getLocation() == null) {
            return;
        }
        int width = balloon.getMeasuredWidth(), height = balloon.getMeasuredHeight();
        Point p = computePosition(marker.getLocation().latitude, marker.getLocation().longitude, zoom);
        // For a 100 by 40 balloon with offset (0.5, 1.0) over a 30-pixel-high marker with y offset
        // 1.0: left = x − 50 and top = y − 30 − 40. The balloon's bottom middle then meets the top
        // of the marker's icon.
        p.offset(-topLeft.x - (int) (marker.getBalloonOffset().x * width),
                -topLeft.y - (int) (marker.getOffset().y * marker.getHeight()) - (int) (marker.getBalloonOffset().y * height));
        balloon.layout(p.x, p.y, p.x + width, p.y + height);
        marker.setBalloonPositionInScreen(p);
        balloon.setVisibility(View.VISIBLE);
        // When setPaint returns true, another layout pass is posted. The alpha that setPaint
        // leaves in paint is copied to the balloon.
        if (marker.setPaint(paint)) {
            post(relayout);
        }
        // Converts paint alpha (0 to 255) to view alpha (0 to 1).
        balloon.setAlpha(paint.getAlpha() / 255f);
    }

    /**
     * Posted rather than called directly, because requestLayout during onLayout would arrive while
     * the current layout pass is still running.
     */
    private final Runnable relayout = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    /** The coordinates under a point of the view. */
    private Coordinates coordinatesAt(float x, float y) {
        Point topLeft = getTopLeft();
        return computeCoordinates(topLeft.x + x, topLeft.y + y, zoom);
    }

    /** Every touch goes to the listener's onMapTouched first; true there ends it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null) {
            Point topLeft = getTopLeft();
            // The listener gets the touch as a world pixel at the current zoom, not a view pixel.
            if (listener.onMapTouched(event, new Point(topLeft.x + (int) event.getX(), topLeft.y + (int) event.getY()))) {
                return true;
            }
        }
        scaling.onTouchEvent(event);
        // Gestures are not fed while a pinch is in progress, so two fingers do not also pan or
        // tap.
        if (!scaling.isInProgress()) {
            gestures.onTouchEvent(event);
        }
        // Traffic is refreshed once per drag, when the finger lifts, not on every scroll step.
        // Returning true keeps the rest of each touch sequence coming to this view.
        if (event.getAction() == MotionEvent.ACTION_UP && panned) {
            panned = false;
            if (showTraffic) {
                updateTraffic();
            }
        }
        return true;
    }

    /** A single tap goes to a shown balloon, else to the topmost marker under it, else to the map. */
    private void tap(float x, float y) {
        Rect rect = new Rect();
        // Route markers come first and added markers last, matching draw order, so searching from
        // the end finds the topmost one. Balloons are checked on all markers before any marker is.
        List<TTMarker> markers = new ArrayList<TTMarker>(getRouteMarkers());
        markers.addAll(this.markers);
        for (int i = markers.size() - 1; i >= 0; i--) {
            TTMarker marker = markers.get(i);
            marker.getBalloonPositionInScreen(rect);
            if (marker.isBalloonShown() && marker.getBalloon() != null && marker.getListener() != null
                    && rect.contains((int) x, (int) y)) {
                marker.getListener().balloonTapEvent(marker);
                return;
            }
        }
        for (int i = markers.size() - 1; i >= 0; i--) {
            TTMarker marker = markers.get(i);
            marker.getPositionInScreen(rect);
            if (marker.isVisible() && marker.getListener() != null && rect.contains((int) x, (int) y)) {
                marker.getListener().markerTapEvent(marker);
                return;
            }
        }
        if (listener != null) {
            listener.onSingleTap(coordinatesAt(x, y));
        }
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is needed for GestureDetector to report the later scroll
            // and tap events.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Uses the unrounded world point, so fractions are not lost on each scroll step. The
            // distances are the previous minus the current finger position, so adding them moves
            // the centre against the drag and the map follows the finger.
            SDKUtils.PointDouble p = worldPoint(center.latitude, center.longitude, zoom);
            setCenter(computeCoordinates(p.x + distanceX, p.y + distanceY, zoom));
            panned = true;
            if (listener != null) {
                listener.onMapMove();
                listener.onScroll();
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            tap(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // The coordinates are taken before the zoom changes, because coordinatesAt depends on
            // the zoom. The centre stays where it is; only the zoom grows by one level.
            Coordinates at = coordinatesAt(e.getX(), e.getY());
            setZoom(zoom + 1);
            if (listener != null) {
                listener.onDoubleTap(at);
                listener.onMapZoom();
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (listener != null) {
                listener.onLongPress(coordinatesAt(e.getX(), e.getY()));
            }
        }
    };

    /** A pinch changes the zoom by whole levels when it ends. */
    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // scale collects the product of all scale factors since the pinch began, starting at
            // 1.
            scale = 1;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scale *= detector.getScaleFactor();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // The nearest whole number of doublings: scale 1.5 gives log2 0.58, so 1 level; 1.3
            // gives 0.38, so none; 0.4 gives −1.32, so −1.
            int levels = (int) Math.round(Math.log(scale) / Math.log(2));
            if (levels != 0) {
                setZoom(zoom + levels);
                if (listener != null) {
                    listener.onMapZoom();
                }
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases every tile fetcher when the view leaves the window; if it is attached again,
        // new fetchers are created on demand.
        mapTiles.clear();
        trafficTiles.clear();
    }

    /**
     * Shows traffic: flow tiles over the map and incident markers, refreshed after each pan or
     * zoom. Off removes both.
     */
    public void setShowTraffic(boolean show) {
        showTraffic = show;
        if (show) {
            updateTraffic();
        } else {
            if (trafficUpdater != null) {
                // The running update is cancelled and dropped before the incident markers and
                // traffic tiles are cleared.
                trafficUpdater.cancel();
                trafficUpdater = null;
            }
            if (trafficIncidents != null) {
                // Each incident goes through removeMarker, so its balloon is hidden and its parent
                // cleared before the list is emptied.
                for (TTMarker marker : trafficIncidents) {
                    removeMarker(marker);
                }
                trafficIncidents.clear();
            }
            trafficTiles.clear();
        }
        forceRepaint();
    }

    /** Starts a new incident update, cancelling the one before it. */
    private void updateTraffic() {
        // Only one updater is kept. It is restarted by setZoom, onSizeChanged and the end of a
        // drag while traffic is shown, and by setShowTraffic(true).
        if (trafficUpdater != null) {
            trafficUpdater.cancel();
        }
        trafficUpdater = new TrafficUpdaterTask(this);
        trafficUpdater.start();
    }

    /** Draws the route layer after the tiles, with its instruction markers; null removes it. */
    public void setRouteLayer(TTRouteLayer layer) {
        routeLayer = layer;
        if (layer != null) {
            layer.setParent(this);
        }
        forceRepaint();
    }

    private List<TTMarker> getRouteMarkers() {
        if (routeLayer == null || routeLayer.getMarkers() == null) {
            // An empty list spares onDraw, onLayout and tap from checking for a missing route or
            // missing route markers.
            return Collections.<TTMarker>emptyList();
        }
        return routeLayer.getMarkers();
    }

    public void addGeometricLayer(TTGeometricLayer layer) {
        geometricLayers.add(layer);
        forceRepaint();
    }

    public void removeGeometricLayer(TTGeometricLayer layer) {
        geometricLayers.remove(layer);
        forceRepaint();
    }

    /**
     * Shows the device's location: fixes from the enabled GPS and network providers go to the
     * listener and move a location marker. Off removes the updates and the marker.
     */
    public void setShowLocation(boolean show) {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // Earlier updates are removed first, so calling this twice does not register the listener
        // twice.
        manager.removeUpdates(locationListener);
        if (show) {
            for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
                if (manager.isProviderEnabled(provider)) {
                    // A fix every 1000 ms at most, with no minimum distance. Providers that are
                    // off at the time of the call are not asked again later.
                    manager.requestLocationUpdates(provider, 1000, 0, locationListener);
                }
            }
        } else if (locationMarker != null) {
            removeMarker(locationMarker);
            locationMarker = null;
        }
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (listener != null) {
                listener.onLocationChanged(location.getLatitude(), location.getLongitude(), location.getAccuracy());
            }
            if (locationMarker == null) {
                // The location marker is created on the first fix, centred on its point with
                // offset (0.5, 0.5), and is then only moved.
                locationMarker = new TTMarker(null, new SDKUtils.PointDouble(0.5, 0.5));
                locationMarker.setType(TTMarker.LOCATION);
                addMarker(locationMarker);
            }
            locationMarker.setLocation(new Coordinates(location.getLatitude(), location.getLongitude()));
            forceRepaint();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void markerTapEvent(TTMarker sender) {
        // Only markers tagged with a TrafficPoi are handled; each tap on one toggles its balloon.
        if (listener != null && sender.getTag() instanceof TrafficPoi) {
            listener.trafficIncidentTap((TrafficPoi) sender.getTag());
            sender.setShowBalloon(!sender.isBalloonShown());
        }
    }

    @Override
    public void balloonTapEvent(TTMarker sender) {
        if (listener != null && sender.getTag() instanceof TrafficPoi) {
            listener.trafficBalloonTap((TrafficPoi) sender.getTag());
        }
    }

    @Override
    public View onCreateBalloonView(TTMarker sender) {
        if (listener != null && sender.getTag() instanceof TrafficPoi) {
            // Traffic balloons come from the map listener, which receives the marker's balloon
            // offset; other markers get no balloon here.
            return listener.trafficBalloonCallback((TrafficPoi) sender.getTag(), sender.getBalloonOffset());
        }
        return null;
    }
}

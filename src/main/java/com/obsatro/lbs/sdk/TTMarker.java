package com.obsatro.lbs.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKUtils;

/**
 * Representation of a marker on the map. These customizable markers
 * can react to taps if a {@link TTMarkerListener} is attached.
 * The offset is relative to the marker size (0..1, 0..1) and defaults to the center.
 */
public class TTMarker {
    /** Automatically created by the parent, because of user interaction. Will always be removed again */
    public final static int USER = 1000;
    /** Traffic related */
    public final static int TRAFFIC = 1;
    /** Route related (high priority). Will not be clustered */
    public final static int ROUTE = 2;
    /** Marker for a location or favorite. */
    public final static int LOCATION = 3;

    private boolean visible = true;
    private Coordinates location; // marker shown at location
    private SDKUtils.PointDouble offset; // relative anchor of the marker image
    private TTMapView parent;
    private Drawable marker; // marker image
    private TTMarkerListener listener; // receives tap and balloon events

    private Rect positionInScreen; // computed based on location projected to screen
    private boolean showBalloon; // whether the balloon is shown
    private View balloon; // balloon, shown for markers
    private Rect balloonPositionInScreen;
    private SDKUtils.PointDouble balloonOffset;
    private Object tag; // custom object
    private int type = USER; // see static constants for the types
    private boolean cluster_able = true; // allow to be clustered with other markers in the parent
    /* used for animated fade-in of the balloon */
    private int balloonAlpha;

    /** Constructor used for convenience. Location is set to null, but can be set in the callback
     * This marker Can't listen to any events and isn't pressable. */
    public TTMarker(Drawable marker, SDKUtils.PointDouble offset){
        this(marker, null, offset, null);
    }

    /** Constructor used for convenience. This marker Can't listen to any events and isn't pressable.*/
    public TTMarker(Drawable marker, Coordinates location, SDKUtils.PointDouble offset){
        this(marker, location, offset, null);
    }

    /** Constructor used for convenience. Location is set to null, but can be set in the callback */
    public TTMarker(Drawable marker, SDKUtils.PointDouble offset, TTMarkerListener listener){
        this(marker, null, offset, listener);
    }

    public TTMarker(Drawable marker, Coordinates location, SDKUtils.PointDouble offset, TTMarkerListener listener){
        // A null image is replaced by a placeholder and the caller's offset is discarded, so the
        // placeholder is always anchored at its center.
        if(marker == null){
            // add a place-holder image, so you'll see something when this marker is used.
            // then you know you've forgotten to define a marker image properly...
            marker = new DefaultMarkerDrawable();
            offset = new SDKUtils.PointDouble(0.5, 0.5);
        }

        this.marker = marker;
        setLocation(location);
        setListener(listener);
        setOffset(offset);
        // Every constructor ends with type USER. Callers that need ROUTE or another type must call
        // setType afterwards, as the route layer does.
        type = USER;
        // Both screen rects are allocated once here and reused. The setters overwrite them and the
        // getters copy out of them, so they are never null after construction.
        positionInScreen = new Rect();
        balloonPositionInScreen = new Rect();
    }

    protected void setParent(TTMapView parent) {
        this.parent = parent;
    }

    public Coordinates getLocation() {
        return location;
    }

    public void setLocation(Coordinates location) {
        this.location = location;
    }

    public TTMarkerListener getListener() {
        return listener;
    }

    public void setListener(TTMarkerListener listener) {
        this.listener = listener;
    }

    /** cleanup */
    public void dispose(){
        // The balloon view is detached from the parent, if any, before the references are cleared.
        if(balloon != null){
            if(parent != null)
                parent._removeView(balloon);
            balloon.destroyDrawingCache();
        }
        marker = null;
        location = null;
        // Clearing the offset leaves reads working, because getOffset recreates a centered
        // default.
        this.setOffset(null);
        listener = null;
        setParent(null);
    }

    public SDKUtils.PointDouble getOffset() {
        // A null offset means centered. The default is stored, so later calls return the same
        // instance.
        if(offset == null){
            offset = new SDKUtils.PointDouble(0.5, 0.5);
        }
        return offset;
    }

    public void setOffset(SDKUtils.PointDouble offset) {
        this.offset = offset;
    }

    public Drawable getDrawable() {
        return marker;
    }

    public void setMarkerDrawable(Drawable marker) {
        this.marker = marker;
    }

    public void setPositionInScreen(Point p){
        // p is the top-left corner and the rect spans the drawable's intrinsic size. For example,
        // p=(100,40) with a 20x20 image gives (100,40,120,60). Without an image the rect has zero
        // size.
        positionInScreen.set(p.x, p.y , p.x + this.getWidth(), p.y + this.getHeight());
    }

    /** copies the screen position into the passed rect */
    public void getPositionInScreen(Rect rect){
        rect.set(positionInScreen);
    }

    /** Get tagged object*/
    public Object getTag() {
        return tag;
    }

    /** Set an object reference to your marker. This can be useful for when a marker is pressed
     * or determined visible for example.*/
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** shows or hides the balloon, requesting one from the parent if none is set */
    public void setShowBalloon(boolean show) {
        // The flag is kept even when there is no parent. The balloon view is only attached or
        // detached while a parent is set.
        showBalloon = show;

        if (!showBalloon) {
            // Resetting alpha makes the next showing fade in again from transparent.
            balloonAlpha = 0;
            if(parent != null && parent.indexOfChild(balloon) >= 0 && balloon != null) {
                parent._removeView(balloon);
            }
        } else {
            if(balloon == null && parent != null){
                // After this request, balloon is tested again instead of assuming one was
                // supplied.
                parent.requestBalloon(this);
            }
            if(parent != null && parent.indexOfChild(balloon) < 0 && balloon != null) {
                parent._addView(balloon);
            }
        }

    }

    public boolean isBalloonShown() {
        return showBalloon;
    }

    public View getBalloon() {
        return balloon;
    }

    public void setBalloon(View balloon) {
        // A null view keeps any previous balloon object but turns the balloon off.
        if(balloon == null) {
            showBalloon = false;
        } else {
            this.balloon = balloon;
            // A newly set balloon starts invisible.
            this.balloon.setVisibility(View.INVISIBLE);
        }
    }

    public void setBalloon(View balloon, SDKUtils.PointDouble offset) {
        if(balloon == null) {
            // Unlike the one-argument overload, this also clears the balloon offset, so
            // getBalloonOffset then reports it as centered.
            setBalloonOffset(null);
            showBalloon = false;
        } else {
            this.balloon = balloon;
            this.balloon.setVisibility(View.INVISIBLE);
            setBalloonOffset(offset);
        }
    }

    /** copies the balloon screen position into the passed rect */
    public void getBalloonPositionInScreen(Rect rect) {
        rect.set(balloonPositionInScreen);
    }

    public void setBalloonPositionInScreen(Point p) {
        // Without a balloon the previous rect is left unchanged. The size comes from the view's
        // current laid-out width and height.
        if(balloon != null) {
            balloonPositionInScreen.set(p.x, p.y, p.x + balloon.getWidth(), p.y + balloon.getHeight());
        }
    }

    public SDKUtils.PointDouble getBalloonOffset() {
        if(balloonOffset == null){
            balloonOffset = new SDKUtils.PointDouble(0.5, 0.5);
        }
        return balloonOffset;
    }

    public void setBalloonOffset(SDKUtils.PointDouble balloonOffset) {
        this.balloonOffset = balloonOffset;
    }

    /**
     * FadeIn alpha-blend for balloon
     * @return true when alpha effect is still in progress */
    public boolean setPaint(Paint paint) {
        paint.reset();
        // smaller alpha step on slow devices
        balloonAlpha += TTMapView.SLOW_ANDROID ? 35 : 60;
        if (balloonAlpha > 255) {
            balloonAlpha = 255;
        }
        paint.setAlpha(balloonAlpha);
        // Returns true while the fade is unfinished. The call that reaches 255 returns false.
        if (balloonAlpha < 255) {
            return true;
        } else {
            return false;
        }
    }

    /** get marker raw drawable width */
    public int getWidth() {
        if (marker != null) {
            return marker.getIntrinsicWidth();
        }
        return 0;
    }

    /** get marker raw drawable height */
    public int getHeight() {
        if (marker != null) {
            return marker.getIntrinsicHeight();
        }
        return 0;
    }

    /** hiding the marker also clears its screen position */
    public void setVisible(boolean v) {
        visible = v;
        // A hidden marker occupies no screen area until setPositionInScreen runs again.
        if (visible == false && positionInScreen != null) {
            positionInScreen.set(0, 0, 0, 0);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    /** marker types define style and behavior */
    public int getType(){
        return type;
    }

    /** marker types define style and behavior */
    public void setType(int type){
        this.type = type;
    }

    public boolean isAllowedToCluster() {
        return cluster_able;
    }

    public void setAllowToCluster(boolean cluster_able) {
        this.cluster_able = cluster_able;
    }

    /** Default marker consisting of an icon (as Base64 encoded String)*/
    protected static class DefaultMarkerDrawable extends Drawable {
        // add a place-holder image, so you'll see something when this marker is used.
        // then you know you've forgotten to define a marker image properly...

        private static final String MarkerImageArray =
        "iVBORw0KGgoAAAANSUhEUgAAABQAAAAUCAYAAACNiR0NAAAAAXNSR0IArs4c6QAAAAZiS0dEAP8A/wD/oL2nkwAAAAlwSFlzAAALEwAACxMBAJqcGAAAAAd0SU1FB9wLDA0nHFIyhSQAAANKSURBVDjLrdTLThtnGMbx/xw9HhuDbXBMapMSJAQNpEKBhkGlqBKRSrdRFrmBXgfXkRvoAimbLIKiKlILqVGRCgYFBYjsCMwhBNtge8x47JnpwpAQq6Qs+mw+6Tv8Fu8nPYLnebQkATyqlEqPbMsyqqbZeo4eCKBqWioYCs0Bc0Du4kxuxXLZrAEY5f39HiGdxtndRSoWAfBkmUZXF6W+PoQ7d5JtHR0GkEv09qYuULkVq+zsPHaWliZJpzt9m5v483l8pRIAriRRC4ex43GsoaFEYWRkShkdJZfNcoHKrZj1/PlUaH4+oh8eoAz2oYwbCLravOW66PkK9ZUt7KdPOd3ejpXPzqaYnPyIyuczMzg9fey+fDkVmp+PBE4K+H6aQEm0QeUICoUmKMlIsRsoP48h/p2B9DpArO73TzE9DZCQgWTx+Ngw370z/M+eRfSTAtr0dyid4B28+XzCTgMvvwdqHm2st7mXXqcUDMbKo6NGpVRKiEDCzOW+FlZX4/79PZSRgSb2YYcrY1uQz6KN3Ua9EcW/sYH3+nXCtixDBDAzGVV+9QopFsX3zc0vY5fRygG+7+8imSbiwgJV00QEECsVRc1kEKMdYB5y7VTLSGEZqVZDzWQAmiC2LcrFIigylAvXB50GQuMM0XGQzj9O5H9OE1RVtxEOQ70BbZHrv5ZkPNmPK0k4kcgn0N/dXXf6+3HzJxCIXx/U23CKDVxNwxsYQA8EEIGcfutW1hkbKzpHeWob+whdPf+NqRoEu6ktruEGgzjj40eqpqVEYDfS3/+Hev/+kt19066vvKF+zJdRVYNoL9ZyBvuoQH1w0NQnJn4PhkJz4nlLpGhv/7UxM7NitYdt67e/sA8d6B74fKaSjBD9CjpuYy1nsda2qQ4PV92ZmdR5jc1Js7OzAKVQT0/B9Pk+NAQh6eX2Yt7qhuSdgRCNI7THQe/CU8I0jm1qC+vYmT3skZGq+/Dhn/7p6ScXbSO0FGwit7j4o7C8/Et9be1baXOzTXj/HrmlD91kEndo6FS9d2/ZGx9/crkPhSsa2yhsbf1w9uLFXfvt24CYz2sAnqK4bjxe9Q0Pl/UHD9bDnZ0pIHW5sf8NvECT5+tVyQG7lzGAfwD+zHUgDpUuNgAAAABJRU5ErkJggg==";
        /**
         * The bytes are decoded once for the whole class.
         */
        private static byte[] decoded = Base64.decode(MarkerImageArray, Base64.DEFAULT);
        /**
         * Each placeholder instance builds its own Bitmap from the shared bytes, and dispose
         * recycles it.
         */
        Bitmap bmp = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
        
        public DefaultMarkerDrawable() {

        }

        /** cleanup */
        public void dispose(){
            // After dispose, bmp is null, so the size and draw methods must not be called on a
            // disposed placeholder.
            if(bmp != null)
                bmp.recycle();
            bmp = null;
        }

        @Override
        public int getIntrinsicHeight() {
            return bmp.getHeight();
        }

        @Override
        public int getIntrinsicWidth() {
            return bmp.getWidth();
        }

        @Override
        public void draw(Canvas canvas) {
            // Draws at the top-left of the bounds at native size. The size of the bounds is not
            // used.
            canvas.drawBitmap(bmp, this.getBounds().left, this.getBounds().top, null);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }
    }
}

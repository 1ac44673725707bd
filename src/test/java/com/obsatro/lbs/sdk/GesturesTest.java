/*
 * Drives a 512x512 TTMapView at zoom 12 with synthetic MotionEvents and checks what the map and
 * its RecordingListener do. A drag moves the centre by the finger's distance, and a listener that
 * consumes touches stops every gesture. A double tap zooms in one level about the centre and
 * reports the tapped place. Taps go to a shown balloon first, then to a marker with a listener,
 * then to the map. LayersTest also uses the static tap.
 */
package com.obsatro.lbs.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.View;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKUtils;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GesturesTest extends ActivityTestBase {

    TTMapView map;
    RecordingListener listener = new RecordingListener();
    /**
     * The time of the next synthetic event. touch moves it on by 20 ms after each dispatch, so the
     * events of a gesture form one sequence.
     */
    long time;

    @Before
    public void setUp() throws Exception {
        map = new TTMapView(activity);
        activity.setContentView(map, new ViewGroup.LayoutParams(512, 512));
        map.setZoom(12);
        map.setCenter(new Coordinates(52.37, 4.895));
        map.setListener(listener);
        shadowOf(Looper.getMainLooper()).idle();
        time = SystemClock.uptimeMillis();
    }

    void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        map.dispatchTouchEvent(event);
        event.recycle();
        time += 20;
    }

    void tap(float x, float y) {
        tap(map, x, y);
    }

    /** A single tap on the view, confirmed once the double-tap time has passed. */
    static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            // ACTION_DOWN is 0 and ACTION_UP is 1, so the down is stamped at time and the up 10 ms
            // later.
            MotionEvent event = MotionEvent.obtain(time, time + 10 * action, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    void drag(float fromX, float toX, float y) {
        touch(MotionEvent.ACTION_DOWN, fromX, y);
        // Four equal steps. A drag from 300 to 200 passes through 275, 250 and 225 and ends on
        // 200.
        for (int i = 1; i <= 4; i++) {
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y);
        }
        touch(MotionEvent.ACTION_UP, toX, y);
    }

    @Test
    public void dragMovesTheCentreWithTheFinger() {
        Coordinates before = map.getCenter();
        drag(300, 200, 256);
        // the finger went 100 pixels west, so the centre is 100 pixels east of where it was
        Coordinates expected = map.computeCoordinates(map.computePosition(before.latitude, before.longitude, 12).x + 100.5,
                map.computePosition(before.latitude, before.longitude, 12).y + 0.5, 12);
        // The tolerance is one pixel of longitude at zoom 12: 360 degrees over 256 << 12 =
        // 1,048,576 pixels around the world.
        assertEquals(expected.longitude, map.getCenter().longitude, 360.0 / (256 << 12));
        assertEquals(before.latitude, map.getCenter().latitude, 1e-9);
        assertTrue(listener.calls.contains("onMapMove"));
        assertTrue(listener.calls.contains("onScroll"));
        assertEquals("onMapTouched", listener.calls.get(0));
    }

    @Test
    public void touchesTheListenerTakesGoNoFurther() {
        listener.consumeTouches = true;
        Coordinates before = map.getCenter();
        drag(300, 200, 256);
        tap(256, 256);
        assertEquals(before.longitude, map.getCenter().longitude, 0);
        // Turning the calls into a set allows onMapTouched to repeat, but the set must hold that
        // name and nothing else.
        assertEquals(List.of("onMapTouched"), List.copyOf(new java.util.HashSet<>(listener.calls)));
    }

    @Test
    public void doubleTapZoomsInAboutTheCentre() {
        Coordinates centre = map.getCenter();
        // The tap at (300, 200) is 44 pixels right of and 56 pixels above the view's centre at
        // (256, 256), so this is the place under the finger at zoom 12.
        Coordinates under = map.computeCoordinates(map.computePosition(centre.latitude, centre.longitude, 12).x + 44,
                map.computePosition(centre.latitude, centre.longitude, 12).y - 56, 12);
        touch(MotionEvent.ACTION_DOWN, 300, 200);
        touch(MotionEvent.ACTION_UP, 300, 200);
        // With the 20 ms steps that touch adds, the second down comes 80 ms after the first up,
        // and the test expects the pair to count as a double tap.
        time += 60;
        touch(MotionEvent.ACTION_DOWN, 300, 200);
        touch(MotionEvent.ACTION_UP, 300, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(13, map.getZoom());
        assertEquals(centre.longitude, map.getCenter().longitude, 0);
        Coordinates tapped = (Coordinates) listener.last("onDoubleTap");
        assertEquals(under.latitude, tapped.latitude, 1e-4);
        assertEquals(under.longitude, tapped.longitude, 1e-4);
        assertTrue(listener.calls.contains("onMapZoom"));
        assertFalse(listener.calls.contains("onSingleTap"));
        // Zoom requests above the top level are clamped: 30 gives 18.
        map.setZoom(30);
        assertEquals(18, map.getZoom());
    }

    @Test
    public void tapsReachBalloonThenMarkerThenMap() {
        RecordingListener markerListener = new RecordingListener();
        markerListener.balloon = new View(map.getContext());
        markerListener.balloon.setMinimumWidth(100);
        markerListener.balloon.setMinimumHeight(40);
        TTMarker marker = new TTMarker(null, map.getCenter(), new SDKUtils.PointDouble(0.5, 0.5), markerListener);
        // A second marker, 100 pixels east of the centre and with no listener. A tap on it still
        // reaches the map as onSingleTap.
        TTMarker deaf = new TTMarker(null, map.computeCoordinates(map.computePosition(52.37, 4.895, 12).x + 100, map.computePosition(52.37, 4.895, 12).y, 12),
                new SDKUtils.PointDouble(0.5, 0.5));
        map.addMarker(marker);
        map.addMarker(deaf);
        MapViewTest.draw(map);

        tap(256, 256);
        assertSame(marker, markerListener.last("markerTapEvent"));
        tap(356, 256);
        tap(256, 400);
        // Of the three taps, only the one on the listening marker is kept from the map, which
        // leaves two onSingleTap calls.
        assertEquals(List.of("onSingleTap", "onSingleTap"), listener.calls.stream().filter(c -> c.startsWith("onSingle")).toList());

        marker.setShowBalloon(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Twenty pixels above the marker lies inside the shown balloon. The single markerTapEvent
        // counted below shows that the balloon took this tap before the marker under it.
        tap(256, 256 - 20);
        assertSame(marker, markerListener.last("balloonTapEvent"));
        assertEquals(1, markerListener.calls.stream().filter(c -> c.equals("markerTapEvent")).count());
    }
}

/*
 * Checks the overlays of a 512x512 TTMapView drawn with native graphics: traffic incidents and
 * flow tiles, a route layer with instruction markers, a custom geometric layer, and the location
 * marker moved by simulated fixes. Each test reads pixels through MapViewTest.draw and compares
 * them with near. A feature counts as drawn when its pixel leaves LAND and as gone when the pixel
 * returns to it. show centres the map and waits for loaded tiles. onScreen turns a place into view
 * pixels. marked measures how much a marker changed a small square.
 */
package com.obsatro.lbs.sdk;

import static com.obsatro.lbs.sdk.MapViewTest.draw;
import static com.obsatro.lbs.sdk.MapViewTest.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.lbs.sdk.parser.ParserTest;
import com.obsatro.lbs.sdk.parser.RouteParser;
import com.obsatro.lbs.sdk.route.RouteInstruction;
import com.obsatro.lbs.sdk.traffic.TrafficPoi;
import com.obsatro.lbs.sdk.util.Coordinates;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayersTest extends ActivityTestBase {

    /**
     * The map's land colour in these tests. A pixel of this colour means nothing is drawn over the
     * map there.
     */
    static final int LAND = Color.rgb(0xE8, 0xE2, 0xD0);

    TTMapView map;
    RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() throws Exception {
        map = new TTMapView(activity);
        activity.setContentView(map, new ViewGroup.LayoutParams(512, 512));
        map.setListener(listener);
    }

    void show(double latitude, double longitude, int zoom) throws Exception {
        map.setZoom(zoom);
        map.setCenter(new Coordinates(latitude, longitude));
        shadowOf(Looper.getMainLooper()).idle();
        // every tile has arrived and faded in: land, or the darker border of the stand-in's tiles
        StandIn.await(() -> {
            Bitmap drawn = draw(map);
            // The grid runs from 4 to 504 in steps of 50 on both axes, 121 points. Any colour
            // other than the two accepted ones fails that round.
            for (int x = 4; x < 512; x += 50) {
                for (int y = 4; y < 512; y += 50) {
                    if (!near(LAND, drawn.getPixel(x, y)) && !near(Color.rgb(0xB0, 0xA8, 0x90), drawn.getPixel(x, y))) {
                        return false;
                    }
                }
            }
            return true;
        });
    }

    /** Where a place is drawn in the view. */
    Point onScreen(double latitude, double longitude) {
        Point p = map.computePosition(latitude, longitude, map.getZoom());
        Point centre = map.computePosition(map.getCenter().latitude, map.getCenter().longitude, map.getZoom());
        // A place's world pixel minus the centre's world pixel, plus 256 for the middle of the
        // 512-pixel view. A place 30 pixels east of the centre lands at x 286.
        return new Point(p.x - centre.x + 256, p.y - centre.y + 256);
    }

    @Test
    public void trafficShowsIncidentsAndFlowTilesUntilTurnedOff() throws Exception {
        // turned on before the view has its size, as an app's onCreate does
        map.setShowTraffic(true);
        map.setZoom(13);
        map.setCenter(new Coordinates(52.369, 4.895));
        listener.balloon = new View(activity);
        listener.balloon.setMinimumWidth(60);
        listener.balloon.setMinimumHeight(30);
        // The incidents are not there at once, so the test waits until the list holds three.
        StandIn.await(() -> map.getTrafficIncidents() != null && map.getTrafficIncidents().size() == 3);
        TTMarker jam = map.getTrafficIncidents().get(0);
        TrafficPoi poi = (TrafficPoi) jam.getTag();
        assertEquals("Stationary traffic", poi.incidentDescription);
        assertTrue(((TrafficPoi) map.getTrafficIncidents().get(2).getTag()).isCluster());

        // the flow tile's band: rows 120 to 135 of each tile
        Point corner = map.computePosition(map.getCenter().latitude, map.getCenter().longitude, 13);
        // corner.y - 256 is the world row at the top of the view. Subtracting it from 128 and
        // wrapping by 256 gives the view row where tile row 128 falls. With a top of 1000,
        // floorMod(-872, 256) = 152, and 1000 + 152 = 1152 is row 128 of its tile.
        int band = Math.floorMod(128 - (corner.y - 256), 256);
        MapViewTest.awaitPixel(map, 5, band, Color.rgb(0xE0, 0x30, 0x20));
        // Sixty rows further down is outside the band, so plain land shows there.
        MapViewTest.awaitPixel(map, 5, Math.floorMod(band + 60, 256), LAND);

        Point at = onScreen(poi.poiPosition.latitude, poi.poiPosition.longitude);
        // The incident's icon is drawn in orange over its own position.
        assertTrue(near(Color.rgb(255, 140, 0), draw(map).getPixel(at.x, at.y)));
        GesturesTest.tap(map, at.x, at.y);
        assertSame(poi, listener.last("trafficIncidentTap"));
        // A single tap both reports the incident and asks the listener for its balloon view,
        // passing the same TrafficPoi each time.
        assertSame(poi, listener.last("trafficBalloonCallback"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, listener.balloon.getVisibility());
        assertSame(map, listener.balloon.getParent());
        // Five pixels below the balloon's top is inside the 30-pixel balloon, so this tap goes to
        // the balloon.
        GesturesTest.tap(map, at.x, listener.balloon.getTop() + 5);
        assertSame(poi, listener.last("trafficBalloonTap"));

        map.setShowTraffic(false);
        assertTrue(map.getTrafficIncidents().isEmpty());
        assertNull(listener.balloon.getParent());
        // The flow band is gone on the very next draw, while the incident's spot is given time to
        // clear below.
        assertTrue(near(LAND, draw(map).getPixel(5, band)));
        MapViewTest.awaitPixel(map, at.x, at.y, LAND);
    }

    class RouteListener extends RecordingListener implements TTRouteDrawingListener {
        /**
         * Returns no icon for any instruction. The test still finds a dark grey 20x20 marker at
         * the destination.
         */
        public Drawable routeIconCallback(RouteInstruction instruction) {
            return null;
        }
    }

    @Test
    public void routeIsDrawnAlongItsPathWithMarkersThatTakeTaps() throws Exception {
        show(52.05, 4.1, 11);
        RouteListener routeListener = new RouteListener();
        TTRouteLayer layer = new TTRouteLayer(routeListener);
        layer.setLineColor(Color.BLUE);
        layer.setLineWidth(6);
        // true asks for instruction markers. The pixel checks below take 52.05, 4.1 and 52.1, 4.2
        // as the ends of ParserTest.ROUTE.
        layer.setRoute(RouteParser.parseRoute(ParserTest.ROUTE), true);
        map.setRouteLayer(layer);
        Bitmap drawn = draw(map);
        Point from = onScreen(52.05, 4.1), to = onScreen(52.1, 4.2);
        assertTrue(near(Color.BLUE, drawn.getPixel((from.x + to.x) / 2, (from.y + to.y) / 2)));
        // Twenty pixels below the line's midpoint is plain land, so the 6-pixel line does not
        // spread that far.
        assertTrue(near(LAND, drawn.getPixel((from.x + to.x) / 2, (from.y + to.y) / 2 + 20)));
        assertTrue(near(Color.DKGRAY, drawn.getPixel(to.x, to.y)));

        GesturesTest.tap(map, to.x, to.y);
        TTMarker tapped = (TTMarker) routeListener.last("markerTapEvent");
        assertEquals("Arrive", ((RouteInstruction) tapped.getTag()).text);
        assertEquals(TTMarker.ROUTE, tapped.getType());
        routeListener.balloon = new View(activity);
        routeListener.balloon.setMinimumWidth(80);
        routeListener.balloon.setMinimumHeight(30);
        tapped.setShowBalloon(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, routeListener.balloon.getVisibility());
        // by default the balloon's middle sits on the top edge of the 20x20 icon
        assertEquals(to.y - 10, routeListener.balloon.getTop() + 15);

        // the next route without instruction markers: the earlier ones are gone
        layer.setRoute(RouteParser.parseRoute(ParserTest.ROUTE), false);
        assertFalse(near(Color.DKGRAY, draw(map).getPixel(to.x, to.y)));
        map.setRouteLayer(null);
        // With the layer removed, the line's midpoint shows land again.
        assertTrue(near(LAND, draw(map).getPixel((from.x + to.x) / 2, (from.y + to.y) / 2)));
    }

    @Test
    public void geometricLayerDrawsOnEveryRedrawUntilRemoved() throws Exception {
        show(52.37, 4.895, 12);
        TTGeometricLayer square = new TTGeometricLayer() {
            public void draw(Canvas c, Point screenTopLeft, Matrix transform, Paint paint) {
                paint.setColor(Color.GREEN);
                c.drawRect(100, 100, 140, 140, paint);
            }
        };
        map.addGeometricLayer(square);
        // The rectangle from 100 to 140 is drawn straight onto the canvas, so pixel (120, 120) is
        // exactly green.
        assertEquals(Color.GREEN, draw(map).getPixel(120, 120));
        map.removeGeometricLayer(square);
        assertTrue(near(LAND, draw(map).getPixel(120, 120)));
    }

    /** How many pixels of a 20x20 square around the point differ from the map without markers. */
    static int marked(Bitmap drawn, Bitmap map, Point at) {
        int count = 0;
        // The square runs from at.x - 10 to at.x + 9, and the same in y, which is 400 pixels. The
        // tests take more than 50 changed pixels as a drawn marker and 0 as none.
        for (int x = at.x - 10; x < at.x + 10; x++) {
            for (int y = at.y - 10; y < at.y + 10; y++) {
                count += drawn.getPixel(x, y) == map.getPixel(x, y) ? 0 : 1;
            }
        }
        return count;
    }

    @Test
    public void locationFixesReachTheListenerAndMoveTheMarker() throws Exception {
        show(52.37, 4.895, 12);
        Bitmap plain = draw(map);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        map.setShowLocation(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.372);
        fix.setLongitude(4.89);
        fix.setAccuracy(12);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        Coordinates reported = (Coordinates) listener.last("onLocationChanged");
        assertEquals(52.372, reported.latitude, 1e-9);
        Point first = onScreen(52.372, 4.89);
        assertTrue(marked(draw(map), plain, first) > 50);

        // the updates come at most once a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A copy of the first fix keeps its provider, longitude and accuracy. Only the latitude
        // and the time change.
        fix = new Location(fix);
        fix.setLatitude(52.366);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        Point second = onScreen(52.366, 4.89);
        Bitmap moved = draw(map);
        // The marker has left its old spot completely and now covers the new one.
        assertEquals(0, marked(moved, plain, first));
        assertTrue(marked(moved, plain, second) > 50);

        map.setShowLocation(false);
        assertEquals(0, marked(draw(map), plain, second));
        assertFalse(listener.calls.contains("onSingleTap"));
    }
}

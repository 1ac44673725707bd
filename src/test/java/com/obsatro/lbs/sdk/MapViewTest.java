/*
 * Checks where TTMapView gets its tiles and how it places a marker and its balloon. showMap
 * centres a 512x512 view on the point where four tiles meet. Tile (x, y) then fills the top-left
 * quadrant, (x+1, y) the top-right, (x, y+1) the bottom-left and (x+1, y+1) the bottom-right. The
 * tests seed TTCache, an offline database or the base URL with solid-colour PNG tiles and read
 * back one pixel per quadrant. draw, near and awaitPixel are shared with the other map tests.
 */
package com.obsatro.lbs.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKContext;
import com.obsatro.lbs.sdk.util.SDKUtils;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest extends ActivityTestBase {

    /**
     * Zoom 10, the view's top-left at the corner of tile (300, 400): tiles no other test shows, as
     * their download threads may outlive them.
     */
    static final int ZOOM = 10, X = 300, Y = 400;

    /** The map at 512x512 in the activity, centred where the four tiles x..x+1, y..y+1 meet. */
    TTMapView showMap(TTMapView map, int x, int y) {
        activity.setContentView(map, new ViewGroup.LayoutParams(512, 512));
        map.setZoom(ZOOM);
        // World pixel (x + 1) * 256 is where the four tiles meet; with X = 300 that is 77056. The
        // extra half pixel puts the centre in the middle of a pixel.
        map.setCenter(map.computeCoordinates((x + 1) * 256 + 0.5, (y + 1) * 256 + 0.5, ZOOM));
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static boolean near(int expected, int actual) {
        // Alpha must match exactly, while each colour channel may differ by up to 8.
        return Color.alpha(actual) == Color.alpha(expected) && Math.abs(Color.red(expected) - Color.red(actual)) < 9 && Math.abs(Color.green(expected) - Color.green(actual)) < 9
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 9;
    }

    static byte[] png(int color) {
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG ignores the quality argument and is lossless, so the tile decodes back to exactly
        // this colour.
        tile.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Redraws until the pixel shows the colour; fades and downloads take a few rounds. */
    static void awaitPixel(View view, int x, int y, int color) throws Exception {
        StandIn.await(() -> near(color, draw(view).getPixel(x, y)));
    }

    @Test
    public void tilesComeFromCacheOrDownload() throws Exception {
        TTCache.addTile(activity, png(Color.RED), TTCache.getName(X, Y, ZOOM));
        TTCache.addTile(activity, png(Color.BLUE), TTCache.getName(X + 1, Y, ZOOM));
        // Deleting the bottom-left tile from the cache makes that quadrant depend on a download.
        TTCache.deleteTile(activity, TTCache.getName(X, Y + 1, ZOOM));
        TTMapView map = showMap(new TTMapView(activity), X, Y);
        // Cached tiles show on the very first draw, without any waiting.
        Bitmap first = draw(map);
        assertTrue(near(Color.RED, first.getPixel(128, 128)));
        assertTrue(near(Color.BLUE, first.getPixel(384, 128)));
        // not cached: downloaded from the stand-in, and cached
        awaitPixel(map, 128, 384, Color.rgb(0xE8, 0xE2, 0xD0));
        assertTrue(TTCache.getTile(activity, TTCache.getName(X, Y + 1, ZOOM)) != null);
    }

    @Test
    public void lowerZoomTileStandsInWhileTheTileCannotBeHad() throws Exception {
        int x = 101, y = 201;
        // The base URL now points at a path with nothing behind it, so only cached tiles can be
        // drawn.
        SDKContext.setBaseURL(StandIn.url() + "/nothing-here");
        // Halving each index gives the zoom-9 parent of tile (101, 201), which is (50, 100). Tile
        // (102, 202) has parent (51, 101), which is not cached.
        TTCache.addTile(activity, png(Color.YELLOW), TTCache.getName(x / 2, y / 2, ZOOM - 1));
        TTMapView map = new TTMapView(activity);
        map.setAlternateTiles(true);
        showMap(map, x, y);
        awaitPixel(map, 128, 128, Color.YELLOW);
        // neither the tile nor a lower one: the default tile
        assertEquals(TileFetcher.getDefaultTile(false).getPixel(128, 128), draw(map).getPixel(384, 384));
    }

    @Test
    public void alternativeDatabaseTilesAreDrawn() throws Exception {
        String path = activity.getDatabasePath("offline.db").getPath();
        activity.getDatabasePath("offline.db").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The offline table holds one row per tile: x, y, zoom, and the PNG as Base64 text.
        db.execSQL("CREATE TABLE TILES (x INTEGER, y INTEGER, z INTEGER, t TEXT)");
        ContentValues row = new ContentValues();
        row.put("x", X + 1);
        row.put("y", Y + 1);
        row.put("z", ZOOM);
        row.put("t", Base64.encodeToString(png(Color.GREEN), Base64.DEFAULT));
        db.insert("TILES", null, row);
        db.close();
        TTMapView map = new TTMapView(activity);
        map.setAlternativeMapSource(path);
        showMap(map, X, Y);
        // Row (X + 1, Y + 1) is the bottom-right tile, so its green shows at (384, 384).
        awaitPixel(map, 384, 384, Color.GREEN);
    }

    @Test
    public void markerIsDrawnAtItsPlaceWithItsBalloonAbove() throws Exception {
        TTMapView map = showMap(new TTMapView(activity), X, Y);
        Coordinates place = map.computeCoordinates((X + 1) * 256 + 0.5, (Y + 1) * 256 + 0.5, ZOOM);
        ShapeDrawable pin = new ShapeDrawable();
        pin.getPaint().setColor(Color.MAGENTA);
        pin.setIntrinsicWidth(20);
        pin.setIntrinsicHeight(20);
        View balloon = new View(activity);
        balloon.setMinimumWidth(100);
        balloon.setMinimumHeight(40);
        // Anchor (0.5, 1.0) puts the pin's bottom middle on the place, so the 20x20 icon covers x
        // 246 to 266 and y 236 to 256.
        TTMarker marker = new TTMarker(pin, place, new SDKUtils.PointDouble(0.5, 1.0), new TTMarkerListener() {
            public void markerTapEvent(TTMarker sender) {
            }

            public void balloonTapEvent(TTMarker sender) {
            }

            public View onCreateBalloonView(TTMarker sender) {
                return balloon;
            }
        });
        map.addMarker(marker);
        marker.setBalloonOffset(new SDKUtils.PointDouble(0.5, 1.0));
        marker.setShowBalloon(true);
        Bitmap drawn = draw(map);
        assertEquals(Color.MAGENTA, drawn.getPixel(256, 246));
        Rect rect = new Rect();
        marker.getPositionInScreen(rect);
        assertEquals(new Rect(246, 236, 266, 256), rect);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(map, balloon.getParent());
        assertEquals(View.VISIBLE, balloon.getVisibility());
        // Offset (0.5, 1.0) centres the 100x40 balloon on x 256 with its bottom at 236, the pin's
        // top edge. That gives x 206 to 306 and y 196 to 236.
        assertEquals(new Rect(206, 196, 306, 236), new Rect(balloon.getLeft(), balloon.getTop(), balloon.getRight(), balloon.getBottom()));
        marker.getBalloonPositionInScreen(rect);
        assertEquals(new Rect(206, 196, 306, 236), rect);
        assertEquals(1f, balloon.getAlpha(), 0);

        // a marker that never was on a map is disposed of with its balloon
        TTMarker unplaced = new TTMarker(pin, place, new SDKUtils.PointDouble(0.5, 1.0));
        unplaced.setBalloon(new View(activity));
        unplaced.dispose();
    }
}

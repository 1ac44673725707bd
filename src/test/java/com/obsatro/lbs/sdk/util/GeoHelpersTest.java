/*
 * Checks the SDKUtils conversions between degrees, spherical Mercator meters, tile indices and
 * zoom levels. It also checks the bounding box of geo-referenced objects and two entries of the
 * geocoder's POI category table.
 */
package com.obsatro.lbs.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Rect;

import com.obsatro.lbs.sdk.geolocation.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoHelpersTest {

    /**
     * GeoReferenced is used as a lambda that always returns one fixed MercatorPoint, worked out
     * once from the given degrees.
     */
    private static GeoReferenced at(double latitude, double longitude) {
        MercatorPoint p = MercatorPoint.coordinatesToMercatorPoint(new Coordinates(latitude, longitude));
        return () -> p;
    }

    @Test
    public void boundingBoxOfGeoObjects() {
        List<GeoReferenced> objects = new ArrayList<>();
        // An empty list has no bounding box and gives null.
        assertNull(SDKUtils.getBoundingBoxForGeoObjects(objects));
        objects.add(at(52.37, 4.89));
        objects.add(at(52.30, 4.95));
        objects.add(at(52.40, 4.80));
        CoordinatesBox box = SDKUtils.getBoundingBoxForGeoObjects(objects);
        MercatorPoint northWest = SDKUtils.decimalDegreesToMeters(52.40, 4.80);
        MercatorPoint southEast = SDKUtils.decimalDegreesToMeters(52.30, 4.95);
        // The box sides are in Mercator meters, not degrees. North and west come from 52.40 and
        // 4.80, south and east from 52.30 and 4.95.
        assertEquals(northWest.y, box.latitudeNorth, 1e-6);
        assertEquals(northWest.x, box.longitudeWest, 1e-6);
        assertEquals(southEast.y, box.latitudeSouth, 1e-6);
        assertEquals(southEast.x, box.longitudeEast, 1e-6);
    }

    @Test
    public void conversionsTileIndicesAndZoom() {
        MercatorPoint east = SDKUtils.decimalDegreesToMeters(0, 180);
        assertEquals(SDKUtils.MaxXYMeters, east.x, 1e-3);
        assertEquals(0, east.y, 1e-6);
        // MaxLatitude maps to MaxXYMeters on y, within 1 meter, so the projected world is square.
        assertEquals(SDKUtils.MaxXYMeters, SDKUtils.decimalDegreesToMeters(SDKUtils.MaxLatitude, 0).y, 1);

        MercatorPoint tile = SDKUtils.metersToTileXy(new MercatorPoint(0, 0), 1);
        // With 2 by 2 tiles at zoom 1, the origin at the middle of the map falls into tile (1, 1).
        assertEquals(1, tile.x, 0);
        assertEquals(1, tile.y, 0);
        MercatorPoint amsterdam = SDKUtils.metersToTileXy(SDKUtils.decimalDegreesToMeters(52.37, 4.89), 12);
        assertEquals(2103, amsterdam.x, 0);
        assertEquals(1346, amsterdam.y, 0);
        MercatorPoint offset = SDKUtils.offsetOfPointInTile(new MercatorPoint(0, 0), 0);
        // At zoom 0 there is a single tile, and the origin lies at its centre, offset 0.5 on both
        // axes.
        assertEquals(0.5, offset.x, 1e-9);
        assertEquals(0.5, offset.y, 1e-9);
        // 2048 is 256 * 2^3.
        assertEquals(2048, SDKUtils.MapSize(3));

        // A box a quarter of the world wide gives zoom 2, since 2^2 = 4.
        assertEquals(2, SDKUtils.zoomFromAlignedBox(new CoordinatesBox(0, 1, SDKUtils.WorldWidthMeter / 4, 0)));
        // 40 degrees of longitude on 512 pixels: the world is 9 * 512 pixels wide, zoom 4
        assertEquals(4, SDKUtils.calculateZoomLevelForBoundingBox(new CoordinatesBox(0, 1, 40, 0), new Rect(0, 0, 512, 512)));
        // The category names are stored with a leading space.
        assertEquals(" airport", Geocoder.getPoiCategories().get("7383"));
        assertEquals(" restaurant", Geocoder.getPoiCategories().get("7315"));
    }
}

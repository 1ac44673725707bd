/*
 * Runs geocoding, reverse geocoding, place search and traffic requests against the local server
 * that StandIn.use starts and points the SDK at. Each helper starts an asynchronous request whose
 * callback stores its answer in an AtomicReference. StandIn.await then runs the main looper until
 * that reference is set, and fails after ten seconds. setUp calls StandIn.use before every test,
 * which puts the keys and base URLs back, so a test that clears the key or moves a base URL does
 * not affect the next one. The expected values are the answers the local server holds for these
 * requests.
 */
package com.obsatro.lbs.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;

import com.obsatro.lbs.sdk.geolocation.GeocodeData;
import com.obsatro.lbs.sdk.geolocation.GeocodeOperation;
import com.obsatro.lbs.sdk.geolocation.GeocodeOptionalParameters;
import com.obsatro.lbs.sdk.geolocation.Geocoder;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeData;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocoder;
import com.obsatro.lbs.sdk.search.PlaceData;
import com.obsatro.lbs.sdk.search.SearchListener;
import com.obsatro.lbs.sdk.search.SearchOperation;
import com.obsatro.lbs.sdk.search.SearchResultData;
import com.obsatro.lbs.sdk.traffic.Traffic;
import com.obsatro.lbs.sdk.traffic.TrafficData;
import com.obsatro.lbs.sdk.traffic.TrafficPoi;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.CoordinatesBox;
import com.obsatro.lbs.sdk.util.SDKContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesTest {

    private String url;

    @Before
    public void setUp() throws Exception {
        // Kept so tests can point the static base URL at the server again, or at a path under it.
        url = StandIn.use();
    }

    private Vector<GeocodeData> geocode(String address, GeocodeOptionalParameters options) throws Exception {
        // Null means no answer yet; the callback fills it and await polls it.
        AtomicReference<Vector<GeocodeData>> result = new AtomicReference<>();
        // The payload is handed back to the callback, and assertSame checks that the very same
        // instance comes back.
        Object payload = new Object();
        Geocoder.geocode(address, options, (data, p) -> {
            assertSame(payload, p);
            result.set(data);
        }, payload);
        StandIn.await(() -> result.get() != null);
        return result.get();
    }

    private ReverseGeocodeData reverseGeocode(double latitude, double longitude) throws Exception {
        AtomicReference<Vector<ReverseGeocodeData>> result = new AtomicReference<>();
        ReverseGeocoder.reverseGeocode(new Coordinates(latitude, longitude), null, (data, p) -> result.set(data), null);
        StandIn.await(() -> result.get() != null);
        // Exactly one address is expected; get(0) then reads it.
        assertEquals(1, result.get().size());
        return result.get().get(0);
    }

    @Test
    public void geocodeFindsTheAddress() throws Exception {
        Vector<GeocodeData> found = geocode("Marktstraat 12 Lindenholm", null);
        assertEquals(1, found.size());
        assertEquals("De Gouden Lepel", found.get(0).name);
        assertEquals(52.3702, found.get(0).latitude, 1e-9);
        assertEquals("NLD", found.get(0).countryISO3);

        // the address and its parts are sent URL-encoded, reserved characters and spaces included
        GeocodeOptionalParameters parts = new GeocodeOptionalParameters();
        parts.postalCode = "1011 AD";
        found = geocode("Van Dam & Zonen", parts);
        assertEquals(1, found.size());
        assertEquals("Bakkerij Van Dam & Zonen", found.get(0).name);
    }

    @Test
    public void reverseGeocodeGivesTheNearestAddress() throws Exception {
        ReverseGeocodeData address = reverseGeocode(52.3612, 4.8979);
        assertEquals("Zuiderlaan", address.street);
        assertEquals("14", address.houseNumber);
        assertEquals("1016 FB", address.postcodes.get(0));
    }

    @Test
    public void pathStyleAfterApiVersion1() throws Exception {
        // After the switch to API version 1, tiles come from the static base URL, so the two URLs
        // must match.
        SDKContext.useAPIVersion1();
        // tiles come from the version 1 host too
        assertEquals(SDKContext.getStaticBaseURL(), SDKContext.getRotatedBaseURL());
        // Points the static base URL at the local server again after the switch, so the geocode,
        // reverse geocode and traffic requests that follow all reach it.
        SDKContext.setStaticBaseURL(url);
        assertEquals("Postkantoor Centrum", geocode("Kerkstraat 21", null).get(0).name);
        assertEquals("Kerkplein", reverseGeocode(52.3690, 4.8930).street);
        TrafficData traffic = traffic();
        assertEquals(3, traffic.poiList.size());
    }

    /**
     * found is shared by search and the toFound listener, and every SearchOperation built in these
     * tests reports to toFound.
     */
    private final AtomicReference<SearchResultData> found = new AtomicReference<>();
    private final SearchListener toFound = (data, p) -> found.set(data);

    private SearchResultData search(SearchOperation op) throws Exception {
        // Cleared first, so an answer left from an earlier search cannot satisfy the wait.
        found.set(null);
        op.start();
        StandIn.await(() -> found.get() != null);
        return found.get();
    }

    /**
     * Collects place names in list order, for comparing lists or counting distinct names.
     */
    private static List<String> names(SearchResultData data) {
        List<String> names = new ArrayList<>();
        for (PlaceData place : data.getPlaceList()) {
            names.add(place.getName());
        }
        return names;
    }

    @Test
    public void placeSearchByTownThenByPointWithASecondPage() throws Exception {
        SearchResultData byTown = search(new SearchOperation("en", "restaurant", "Lindenholm", 0, toFound, null));
        assertEquals(5, byTown.getTotalNumberOfResults());
        assertEquals("restaurant", byTown.getWhatSuggestion());
        assertEquals("Lindenholm", byTown.getWhereSuggestion());
        PlaceData first = byTown.getPlaceList().get(0);
        assertEquals("De Gouden Lepel", first.getName());
        assertEquals(7315, first.getFirstCategoryId());
        assertEquals("restaurant", first.getFirstCategoryName());
        assertEquals("12:00-22:00", first.getOpeningHourDetails());
        assertEquals("Lindenholm", first.getCity());
        assertEquals("NLD", first.getCountry());
        assertEquals("+31 20 555 0101", first.getPhone());
        assertEquals(4.8952, first.getWgsLocation().getLon(), 1e-9);

        Coordinates station = new Coordinates(52.3765, 4.9010);
        SearchResultData page1 = search(new SearchOperation("en", null, station, 1.0, toFound, null));
        assertEquals(22, page1.getTotalNumberOfResults());
        // The first page holds 20 of the 22 results in total.
        assertEquals(20, page1.getNoOfResult());
        assertEquals("Station Lindenholm", page1.getPlaceList().get(0).getName());
        SearchOperation next = new SearchOperation("en", null, station, 1.0, toFound, null);
        // With the start page set to 20, the test expects only the remaining 2 results: 22 - 20.
        next.setStartpage(20);
        SearchResultData page2 = search(next);
        assertEquals(2, page2.getNoOfResult());
        // Appending page 2 gives 20 + 2 = 22 results, and the HashSet check proves the 22 names
        // are all different, so page 2 repeated nothing from page 1.
        page1.appendSearchResultData(page2);
        assertEquals(22, page1.getNoOfResult());
        assertEquals(22, new java.util.HashSet<>(names(page1)).size());
        SearchResultData none = new SearchResultData();
        // Appending null is accepted and leaves an empty result at 0.
        none.appendSearchResultData(null);
        assertEquals(0, none.getNoOfResult());

        Parcel parcel = Parcel.obtain();
        page1.writeToParcel(parcel, 0);
        // The parcel has to be rewound to position 0 before reading, or createFromParcel would
        // start at the end of what was written.
        parcel.setDataPosition(0);
        SearchResultData copy = SearchResultData.CREATOR.createFromParcel(parcel);
        assertEquals(names(page1), names(copy));
        assertEquals(22, copy.getNoOfResult());
        PlaceData last = copy.getPlaceList().get(21);
        // Delta 0 demands the exact same double, so the last place's latitude must come through
        // the parcel unchanged.
        assertEquals(page1.getPlaceList().get(21).getWgsLocation().getLat(), last.getWgsLocation().getLat(), 0);
        assertEquals(page1.getPlaceList().get(21).getFirstCategoryName(), last.getFirstCategoryName());
    }

    private TrafficData traffic() throws Exception {
        AtomicReference<TrafficData> result = new AtomicReference<>();
        Traffic.getTraffic(new CoordinatesBox(4.87, 52.38, 4.91, 52.35), 12, -1, null, (data, p) -> result.set(data), null);
        StandIn.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void trafficIncidentsInTheBox() throws Exception {
        TrafficData data = traffic();
        assertNotNull(data.trafficId);
        assertEquals(3, data.poiList.size());
        // The third POI is a cluster holding two incidents.
        TrafficPoi cluster = data.poiList.get(2);
        assertTrue(cluster.isCluster());
        assertEquals(2, cluster.clusterPoi.length);
        assertEquals("Road closed", cluster.clusterPoi[1].incidentDescription);
        assertEquals("Stationary traffic", data.poiList.get(0).incidentDescription);
    }

    @Test
    public void trafficIncidentIconsInBothFormats() throws Exception {
        AtomicReference<Bitmap> gif = new AtomicReference<>(), png = new AtomicReference<>();
        // Both icon requests run at once, and the single await waits for both bitmaps; the two
        // answers are told apart by size.
        Traffic.getTrafficIncident(6, 1, false, false, (bitmap, p) -> gif.set(bitmap), null);
        Traffic.getTrafficIncident(8, 3, true, true, (bitmap, p) -> png.set(bitmap), null);
        StandIn.await(() -> gif.get() != null && png.get() != null);
        assertEquals(16, gif.get().getWidth());
        assertEquals(32, png.get().getHeight());
    }

    @Test
    public void trafficModelIdChangesReachTheListenerUntilStopped() throws Exception {
        List<Long> ids = new ArrayList<>();
        Traffic.startTrafficModelIDListener(ids::add, 300);
        StandIn.await(() -> ids.size() >= 2);
        // The current traffic model id must equal the last id given to the listener.
        assertEquals(ids.get(ids.size() - 1).longValue(), Traffic.getCurrentTMI());
        // stopped while the next poll's request is in flight
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        Traffic.stopTrafficModelIDListener();
        // After the stop, the looper runs for 2.5 seconds of wall time. The count must not grow,
        // so an answer that arrives after stopping never reaches the listener.
        int seen = ids.size();
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            Thread.sleep(50);
        }
        assertEquals(seen, ids.size());
    }

    @Test
    public void trafficFlowTileHasItsBand() throws Exception {
        AtomicReference<Bitmap> tile = new AtomicReference<>();
        Traffic.getTrafficTile(1052, 673, 11, 42, Traffic.TILE_STYLE_2, (bitmap, p) -> tile.set(bitmap), null);
        StandIn.await(() -> tile.get() != null);
        assertEquals(256, tile.get().getWidth());
        // ORing in 0xFF000000 forces full alpha, so only the RGB of the band pixel is compared.
        // The pixel at row 20, outside the band, must be fully transparent.
        assertEquals(Color.rgb(0xE0, 0x30, 0x20), tile.get().getPixel(100, 128) | 0xFF000000);
        assertEquals(0, Color.alpha(tile.get().getPixel(100, 20)));
    }

    @Test
    public void operationWithoutKeyThrows() {
        // The key is only cleared for this test, because setUp sets it again before the next one.
        SDKContext.setDeveloperKey(null);
        try {
            new GeocodeOperation("x", null, null);
            // fail throws AssertionError, which is an Error and not an Exception, so the catch
            // below cannot swallow it; the test passes only if the constructor throws.
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void errorAnswerIsAnErrorNotAnEmptyResult() throws Exception {
        // A path the server has no answer for, so the request ends in an error.
        SDKContext.setStaticBaseURL(url + "/nothing-here");
        List<Object> called = new ArrayList<>();
        GeocodeOperation op = new GeocodeOperation("Marktstraat", null, null);
        op.setListener((data, p) -> called.add(data));
        op.start();
        // The operation must end in ERROR without the listener ever being called, rather than
        // reporting an empty result.
        StandIn.await(() -> op.getStatus() == LBSOperation.ERROR);
        assertTrue(called.isEmpty());
    }
}

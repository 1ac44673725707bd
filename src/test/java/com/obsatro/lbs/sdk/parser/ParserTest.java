/*
 * Feeds fixed JSON strings to the route, traffic, reverse geocode and search parsers and checks
 * the fields they fill in. It also checks what each parser gives back on input that is not JSON:
 * an empty route, a null traffic result, or -1 for the traffic model id.
 */
package com.obsatro.lbs.sdk.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeData;
import com.obsatro.lbs.sdk.route.RouteData;
import com.obsatro.lbs.sdk.route.RouteInstruction;
import com.obsatro.lbs.sdk.search.SearchResponseFactory;
import com.obsatro.lbs.sdk.search.SearchResultData;
import com.obsatro.lbs.sdk.traffic.TrafficData;
import com.obsatro.lbs.sdk.traffic.TrafficPoi;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    /**
     * In pathPoints the first latitude and longitude are absolute and the rest are steps from the
     * point before. Latitude goes 52.0, then 52.05, then 52.1, and longitude goes 4.0, 4.1, 4.2,
     * which the test expects as the third path point.
     */
    public static final String ROUTE = "{\"route\":{\"@version\":\"1.0\","
            + "\"summary\":{\"routeKey\":\"k1\",\"trafficModelId\":1234567890123,\"totalDistanceMeters\":1500,"
            + "\"totalTimeSeconds\":240,\"departureOverview\":{\"day\":\"today\",\"time\":\"10:00\"},"
            + "\"bbox\":{\"bottomLeft\":{\"latitude\":52.0,\"longitude\":4.0},\"topRight\":{\"latitude\":52.1,\"longitude\":4.2}}},"
            + "\"instructions\":{\"instruction\":["
            + "{\"isDepartureAction\":true,\"text\":\"Leave\",\"distanceMeters\":0,\"point\":{\"latitude\":52.0,\"longitude\":4.0},"
            + "\"instruction_shape\":{\"coord\":[{\"latitude\":52.0,\"longitude\":4.0},{\"latitude\":52.05,\"longitude\":4.1}]}},"
            + "{\"isDestination\":true,\"@isDestinationAction\":true,\"text\":\"Arrive\",\"distanceMeters\":1500,"
            + "\"point\":{\"latitude\":52.1,\"longitude\":4.2}}]},"
            + "\"pathPoints\":{\"latitude\":[52.0,0.05,0.05],\"longitude\":[4.0,0.1,0.1]}}}";

    @Test
    public void routeAnswerGivesSummaryInstructionsAndAbsolutePath() {
        RouteData route = RouteParser.parseRoute(ROUTE);
        assertEquals("1.0", route.version);
        assertEquals("k1", route.summary.routeKey);
        assertEquals(1234567890123L, route.summary.trafficModelId);
        assertEquals(1500, route.summary.totalDistanceMeters);
        assertEquals("10:00", route.summary.departureOverview.time);
        // The bounding box is split into sides: topRight's latitude 52.1 becomes the north side
        // and bottomLeft's longitude 4.0 the west side.
        assertEquals(52.1, route.summary.bbox.latitudeNorth, 1e-9);
        assertEquals(4.0, route.summary.bbox.longitudeWest, 1e-9);

        assertEquals(2, route.instructions.size());
        RouteInstruction first = route.instructions.get(0);
        assertTrue(first.isDepartureAction);
        // The first instruction's shape has two coordinates.
        assertEquals(2, first.instructionShape.size());
        RouteInstruction last = route.instructions.get(1);
        // The last instruction carries both isDestination and @isDestinationAction, and the flag
        // read here is isDestinationAction.
        assertTrue(last.isDestinationAction);
        assertEquals(52.1, last.point.latitude, 1e-9);

        assertEquals(3, route.pathData.size());
        assertEquals(52.1, route.pathData.get(2).latitude, 1e-9);
        assertEquals(4.2, route.pathData.get(2).longitude, 1e-9);
    }

    @Test
    public void malformedRouteGivesEmptyRoute() {
        // Input that is not JSON still gives a RouteData, with a null summary and an empty
        // instruction list, instead of throwing.
        RouteData route = RouteParser.parseRoute("not json");
        assertNull(route.summary);
        assertTrue(route.instructions.isEmpty());
    }

    @Test
    public void incidentsWithClusterAreRead() {
        // In each POI, p.x is the longitude and p.y the latitude. The first POI at x 4.9, y 52.3
        // is expected at latitude 52.3 and longitude 4.9. The second one carries cluster data and
        // two nested POIs.
        TrafficData data = TrafficParser.parse("{\"tm\":{\"@id\":\"42\",\"poi\":["
                + "{\"p\":{\"x\":4.9,\"y\":52.3},\"ic\":6,\"ty\":1,\"d\":\"Jam\",\"f\":\"A\",\"t\":\"B\",\"l\":800,\"dl\":120,\"r\":\"N1\"},"
                + "{\"p\":{\"x\":4.95,\"y\":52.35},\"ic\":8,\"ty\":2,\"cs\":2,"
                + "\"cbl\":{\"x\":4.94,\"y\":52.34},\"ctr\":{\"x\":4.96,\"y\":52.36},"
                + "\"cpoi\":[{\"p\":{\"x\":4.94,\"y\":52.34},\"ic\":8},{\"p\":{\"x\":4.96,\"y\":52.36},\"ic\":9}]}]}}");
        assertEquals("42", data.trafficId);
        assertEquals(2, data.poiList.size());
        TrafficPoi jam = data.poiList.get(0);
        assertEquals(52.3, jam.poiPosition.latitude, 1e-9);
        assertEquals(4.9, jam.poiPosition.longitude, 1e-9);
        assertEquals(6, jam.iconCategory);
        assertEquals("Jam", jam.incidentDescription);
        assertEquals(800, jam.incidentLength);
        assertEquals(120, jam.incidentDelay);
        assertEquals("N1", jam.incidentRoadNumber);
        // The input gives the first POI no cause, so incidentCause stays null.
        assertNull(jam.incidentCause);
        assertFalse(jam.isCluster());

        TrafficPoi cluster = data.poiList.get(1);
        assertTrue(cluster.isCluster());
        assertEquals(52.34, cluster.clusterBottomLeftPosition.latitude, 1e-9);
        assertEquals(4.96, cluster.clusterTopRightPosition.longitude, 1e-9);
        assertEquals(2, cluster.clusterPoi.length);
        assertEquals(9, cluster.clusterPoi[1].iconCategory);

        // Traffic input that is not JSON gives null, unlike the route parser, which returns an
        // empty object.
        assertNull(TrafficParser.parse("<html>"));
    }

    @Test
    public void singleReverseGeocodeResultWithItsCount() {
        // The single result comes as an object, not an array, and still yields a Vector with one
        // entry.
        Vector<ReverseGeocodeData> found = ReverseGeocodeParser.parseReverseGeocode("{\"reverseGeoResponse\":{\"@count\":1,"
                + "\"reverseGeoResult\":{\"street\":\"Kerkplein\",\"houseNumber\":\"7\"}}}");
        assertEquals(1, found.size());
        assertEquals("Kerkplein", found.get(0).street);
    }

    @Test
    public void searchAnswerWithItsDataFirst() {
        // Here data comes before header, the place is one object rather than an array, and its
        // name sits under the "$" key.
        SearchResultData data = new SearchResponseFactory().getSearchResultData("{\"response\":{\"data\":{"
                + "\"main\":{\"numberOfResults\":1,\"totalNumberOfResults\":1},"
                + "\"places\":{\"place\":{\"name\":{\"$\":\"De Gouden Lepel\"}}}},\"header\":{\"status\":\"OK\"}}}");
        assertEquals(1, data.getTotalNumberOfResults());
        assertEquals("De Gouden Lepel", data.getPlaceList().get(0).getName());
    }

    @Test
    public void trafficModelIdIsReadOrMinusOne() {
        // The id comes as the string "777" and is read as a long. A response without trafficState,
        // or input that is not JSON, gives -1.
        assertEquals(Long.valueOf(777),
                TrafficParser.parseTMI("{\"viewpResp\":{\"trafficState\":{\"@trafficModelId\":\"777\"}}}"));
        assertEquals(Long.valueOf(-1), TrafficParser.parseTMI("{\"viewpResp\":{}}"));
        assertEquals(Long.valueOf(-1), TrafficParser.parseTMI("oops"));
    }
}

/*
 * Checks the location calls of host.awsUtils without AWS: each test hands the promise of a
 * JsHost.Result to one call and waits for what it settles with, either a WritableMap or a JSON
 * string. The expected numbers, paths and the places.json provider are what LambdaFunctions
 * computes in process. A change to its formulas, speeds or places.json therefore changes these
 * expectations. Robolectric supplies the Android classes under JUnit.
 */
package com.telteren.vendor.lambda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.WritableMap;
import com.telteren.vendor.JsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LambdaJobsTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with a fresh host.
     */
    private final JsHost host = new JsHost();

    @Test
    public void getDistanceResolvesGreatCircleDistanceAndTime() {
        JsHost.Result result = new JsHost.Result();
        host.awsUtils.getDistance(0.0, 0.0, 0.0, 1.0, "driving", result.promise);
        // One degree of longitude on the equator is 111195 m; at 50 km/h that takes 8006 s.
        assertEquals(Map.of("estimated_distance", 111195.0, "estimated_time", 8006.0), ((WritableMap) result.await()).toHashMap());
    }

    @Test
    public void getDirectionsResolvesPathAsJson() {
        JsHost.Result result = new JsHost.Result();
        host.awsUtils.getDirections(0.0, 0.0, 1.0, 2.0, "driving", result.promise);
        // LambdaFunctions splits the straight line into four equal steps, so five points run from
        // (0, 0) to (1, 2), each 0.25 degrees of latitude and 0.5 of longitude apart. The module
        // is expected to resolve that path array as one JSON string.
        assertEquals("[{\"latitude\":0.0,\"longitude\":0.0},{\"latitude\":0.25,\"longitude\":0.5},"
                + "{\"latitude\":0.5,\"longitude\":1.0},{\"latitude\":0.75,\"longitude\":1.5},"
                + "{\"latitude\":1.0,\"longitude\":2.0}]", result.await());
    }

    @Test
    public void getPlacesResolvesMatchingPlacesNearestFirst() {
        JsHost.Result result = new JsHost.Result();
        host.awsUtils.getPlaces(25.0, 55.0, "restaurant", "cafe", result.promise);
        Map<String, Object> places = ((WritableMap) result.await()).toHashMap();
        // provider is the fixed value that LambdaFunctions adds to every places answer.
        assertEquals("places.json", places.get("provider"));
        String json = (String) places.get("places");
        // LambdaFunctions keeps the places whose category matches and whose name contains the
        // text, then sorts them by haversine distance from (25, 55). The assertions therefore need
        // Marina Cafe to lie nearer than Harbour Cafe in places.json, and need every Diner and
        // Fuel entry to fail the filter.
        assertTrue(json, json.indexOf("Marina Cafe") < json.indexOf("Harbour Cafe"));
        assertTrue(json, !json.contains("Diner") && !json.contains("Fuel"));
    }

    @Test
    public void getPlaceDetailResolvesCoordinatesOfKnownPlaceOnly() {
        JsHost.Result known = new JsHost.Result();
        host.awsUtils.getPlaceDetail("token", "Harbour Cafe", "19.0,72.8", "IN", known.promise);
        assertEquals(Map.of("latitude", 19.076, "longitude", 72.8777), ((WritableMap) known.await()).toHashMap());

        // places.json has no Harbour Cafe in AE, so LambdaFunctions throws and the proxy turns
        // that into LambdaFunctionException. The test expects the module to resolve the string
        // "{}" rather than reject.
        JsHost.Result otherCountry = new JsHost.Result();
        host.awsUtils.getPlaceDetail("token", "Harbour Cafe", "19.0,72.8", "AE", otherCountry.promise);
        assertEquals("{}", otherCountry.await());
    }

    @Test
    public void nullCoordinateResolvesEmptyWithoutCall() {
        JsHost.Result directions = new JsHost.Result();
        host.awsUtils.getDirections(null, 0.0, 1.0, 1.0, "driving", directions.promise);
        // The test reads value instead of awaiting it, so the null coordinate must settle the
        // promise before getDirections returns.
        assertEquals("[]", directions.value);

        JsHost.Result distance = new JsHost.Result();
        host.awsUtils.getDistance(0.0, 0.0, 1.0, null, "driving", distance.promise);
        assertEquals(Map.of(), ((WritableMap) distance.value).toHashMap());
    }

    @Test
    public void newerRequestOfOneKindKeepsTheOtherKind() {
        JsHost.Result directions = new JsHost.Result();
        JsHost.Result distance = new JsHost.Result();
        host.awsUtils.getDirections(0.0, 0.0, 1.0, 1.0, "walking", directions.promise);
        host.awsUtils.getDistance(0.0, 0.0, 1.0, 1.0, "walking", distance.promise);
        // Each request settles with its own type. A distance request made while directions are
        // pending must not drop or replace the directions request, or that promise would never
        // settle.
        assertTrue(directions.await() instanceof String);
        assertTrue(distance.await() instanceof WritableMap);
    }
}

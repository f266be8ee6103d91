/*
 * Parses each payload as a JSON object, picks a computation by the function name and wraps its
 * result under a "data" key; an unknown name throws. Routes come back as five evenly spaced points
 * on a straight line in latitude and longitude. Distances and the nearest-first order of places
 * use the haversine helper, and durations divide that distance by a fixed speed per travel mode.
 * Place searches and geocoding read places.json again on every call.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's Lambda functions, its server side, which can't be had here. The Lambda
 * stand-in in stubs/ calls it in process with each function's JSON payload; it answers JSON
 * computed from that payload and the places in places.json beside it. A function error is an
 * IllegalArgumentException.
 */
public class LambdaFunctions {
    private static final double EARTH_RADIUS_METERS = 6371000;
    private static final int PATH_STEPS = 4;
    private static final Map<String, Double> SPEED_METERS_PER_SECOND = Map.of(
            "driving", 50 / 3.6, "bicycling", 15 / 3.6, "walking", 5 / 3.6);

    private static class Place {
        String name;
        String category;
        double latitude;
        double longitude;
        String country;
    }

    public static String invoke(String functionName, String payload) {
        JsonObject detail = JsonParser.parseString(payload).getAsJsonObject();
        JsonObject data;
        switch (functionName) {
            case "DirectionApi":
                data = direction(detail);
                break;
            case "DistanceApi":
                data = distance(detail);
                break;
            case "PlaceApi":
                data = places(detail);
                break;
            case "GeocodeApi":
                data = geocode(detail);
                break;
            default:
                throw new IllegalArgumentException("Function not found: " + functionName);
        }
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return reply.toString();
    }

    private static JsonObject direction(JsonObject detail) {
        double fromLat = number(detail, "current_lat"), fromLng = number(detail, "current_lng");
        double toLat = number(detail, "dest_lat"), toLng = number(detail, "dest_lng");
        JsonArray path = new JsonArray();
        for (int step = 0; step <= PATH_STEPS; step++) {
            double share = (double) step / PATH_STEPS;
            path.add(point(fromLat + (toLat - fromLat) * share, fromLng + (toLng - fromLng) * share));
        }
        JsonObject data = new JsonObject();
        data.add("path", path);
        return data;
    }

    private static JsonObject distance(JsonObject detail) {
        double meters = meters(number(detail, "current_lat"), number(detail, "current_lng"),
                number(detail, "dest_lat"), number(detail, "dest_lng"));
        String mode = detail.has("travelMode") ? detail.get("travelMode").getAsString().toLowerCase() : "driving";
        double speed = SPEED_METERS_PER_SECOND.getOrDefault(mode, SPEED_METERS_PER_SECOND.get("driving"));
        JsonObject data = new JsonObject();
        data.addProperty("distance", Math.round(meters));
        data.addProperty("duration", Math.round(meters / speed));
        return data;
    }

    private static JsonObject places(JsonObject detail) {
        double latitude = number(detail, "latitude"), longitude = number(detail, "longitude");
        String category = text(detail, "category"), text = text(detail, "text");
        List<Place> found = new ArrayList<>();
        for (Place place : loadPlaces()) {
            if ((category.isEmpty() || place.category.equalsIgnoreCase(category))
                    && place.name.toLowerCase().contains(text.toLowerCase())) {
                found.add(place);
            }
        }
        found.sort(Comparator.comparingDouble(place -> meters(latitude, longitude, place.latitude, place.longitude)));
        JsonArray places = new JsonArray();
        for (Place place : found) {
            JsonObject item = point(place.latitude, place.longitude);
            item.addProperty("name", place.name);
            item.addProperty("category", place.category);
            item.addProperty("distance", Math.round(meters(latitude, longitude, place.latitude, place.longitude)));
            places.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("places", places);
        data.addProperty("provider", "places.json");
        return data;
    }

    private static JsonObject geocode(JsonObject detail) {
        String query = text(detail, "query"), countryCode = text(detail, "countryCode");
        for (Place place : loadPlaces()) {
            if (place.name.equalsIgnoreCase(query) && place.country.equalsIgnoreCase(countryCode)) {
                return point(place.latitude, place.longitude);
            }
        }
        throw new IllegalArgumentException("No place named " + query + " in " + countryCode);
    }

    private static List<Place> loadPlaces() {
        return new Gson().fromJson(new InputStreamReader(LambdaFunctions.class.getResourceAsStream("places.json"),
                StandardCharsets.UTF_8), new TypeToken<List<Place>>() {
        }.getType());
    }

    private static JsonObject point(double latitude, double longitude) {
        JsonObject point = new JsonObject();
        point.addProperty("latitude", latitude);
        point.addProperty("longitude", longitude);
        return point;
    }

    private static double number(JsonObject detail, String name) {
        return Double.parseDouble(detail.get(name).getAsString());
    }

    private static String text(JsonObject detail, String name) {
        return detail.has(name) && !detail.get(name).isJsonNull() ? detail.get(name).getAsString() : "";
    }

    /**
     * The great-circle distance by the haversine formula.
     */
    private static double meters(double fromLat, double fromLng, double toLat, double toLng) {
        double dLat = Math.toRadians(toLat - fromLat), dLng = Math.toRadians(toLng - fromLng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(fromLat)) * Math.cos(Math.toRadians(toLat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.sqrt(a));
    }
}

/*
 * Each field name becomes a JSON key of the Lambda payload, so renaming a field changes what the
 * function receives. Coordinates travel as strings.
 */
package com.telteren.vendor.lambda;

/**
 * Payload of the direction and distance functions.
 */
public class DirectionDetail {
    private final String current_lat;
    private final String current_lng;
    private final String dest_lat;
    private final String dest_lng;
    private final String travelMode;

    public DirectionDetail(String current_lat, String current_lng, String dest_lat, String dest_lng, String travelMode) {
        this.current_lat = current_lat;
        this.current_lng = current_lng;
        this.dest_lat = dest_lat;
        this.dest_lng = dest_lng;
        this.travelMode = travelMode;
    }
}

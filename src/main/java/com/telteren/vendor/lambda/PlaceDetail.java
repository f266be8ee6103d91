/*
 * The four strings go out under their field names as the place search payload, with the
 * coordinates kept as text.
 */
package com.telteren.vendor.lambda;

/**
 * Payload of the place search function.
 */
public class PlaceDetail {
    private final String latitude;
    private final String longitude;
    private final String category;
    private final String text;

    public PlaceDetail(String latitude, String longitude, String category, String text) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.category = category;
        this.text = text;
    }
}

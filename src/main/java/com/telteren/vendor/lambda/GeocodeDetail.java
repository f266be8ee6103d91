/*
 * The four fields are serialized under their own names as the geocode payload, so renaming one
 * renames its JSON key.
 */
package com.telteren.vendor.lambda;

/**
 * Payload of the geocode function.
 */
public class GeocodeDetail {
    private final String sessionToken;
    private final String query;
    private final String countryCode;
    private final String userLocation;

    public GeocodeDetail(String sessionToken, String query, String countryCode, String userLocation) {
        this.sessionToken = sessionToken;
        this.query = query;
        this.countryCode = countryCode;
        this.userLocation = userLocation;
    }
}

package com.facebook.react.bridge;

/**
 * Stand-in for React Native's map that native code fills and hands to JavaScript.
 */
public interface WritableMap extends ReadableMap {
    /**
     * React Native's WritableMap also puts ints, booleans, nulls, maps and arrays.
     */
    void putString(String key, String value);

    void putDouble(String key, double value);
}

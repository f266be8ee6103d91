package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * Stand-in for React Native's read view of a JavaScript object.
 */
public interface ReadableMap {
    /**
     * React Native's ReadableMap also reads doubles, nulls, nested maps and arrays; this one reads
     * only these types.
     */
    boolean hasKey(String name);

    String getString(String name);

    boolean getBoolean(String name);

    int getInt(String name);

    HashMap<String, Object> toHashMap();
}

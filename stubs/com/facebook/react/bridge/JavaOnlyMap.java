package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * Stand-in for React Native's map kept in Java, without the native bridge. Numbers are kept as
 * Double, as JavaScript has them.
 */
public class JavaOnlyMap implements WritableMap {
    /**
     * Only strings and doubles can be put here, whereas React Native's JavaOnlyMap also takes
     * ints, booleans, nulls, maps and arrays.
     */
    private final HashMap<String, Object> values = new HashMap<>();

    @Override
    public boolean hasKey(String name) {
        return values.containsKey(name);
    }

    @Override
    public String getString(String name) {
        return (String) values.get(name);
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) values.get(name);
    }

    @Override
    public int getInt(String name) {
        return ((Double) values.get(name)).intValue();
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        return new HashMap<>(values);
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}

package com.facebook.react.bridge;

/**
 * Stand-in for React Native's factory of the maps handed to JavaScript.
 */
public class Arguments {
    /**
     * React Native returns a WritableNativeMap backed by native code; this stub returns a
     * JavaOnlyMap.
     */
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}

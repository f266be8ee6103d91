package com.facebook.react.bridge;

/**
 * Stand-in for React Native's base of native modules that hold the app's React context. The real
 * class comes with react-android, whose bridge only runs on a device; the modules here keep the
 * context themselves.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    /**
     * The context is dropped here, whereas React Native's base keeps it and offers
     * getReactApplicationContext, which this stub lacks.
     */
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }
}

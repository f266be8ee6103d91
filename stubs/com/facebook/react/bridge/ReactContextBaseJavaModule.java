package com.facebook.react.bridge;

/**
 * Stand-in for React Native's base of native modules that hold the app's React context. The real
 * class comes with react-android, whose bridge only runs on a device.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }
}

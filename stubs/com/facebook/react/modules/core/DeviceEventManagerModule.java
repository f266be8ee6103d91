package com.facebook.react.modules.core;

/**
 * Stand-in for React Native's module of device events; its emitter delivers events to the
 * JavaScript host.
 */
public class DeviceEventManagerModule {
    /**
     * Extends no JavaScriptModule, unlike React Native's emitter, which the bridge implements.
     */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}

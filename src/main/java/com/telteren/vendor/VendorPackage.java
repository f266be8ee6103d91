/*
 * Creates one instance of each native module for the React context it is given.
 */
package com.telteren.vendor;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.telteren.vendor.lambda.AwsUtilsModule;
import com.telteren.vendor.mqtt.RnMqttModule;

import java.util.Arrays;
import java.util.List;

/**
 * Hands the app's native modules to the React Native host.
 */
public class VendorPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The order is relied on: JsHost takes AwsUtilsModule at index 0 and RnMqttModule at index
        // 1.
        return Arrays.asList(new AwsUtilsModule(reactContext), new RnMqttModule(reactContext));
    }
}

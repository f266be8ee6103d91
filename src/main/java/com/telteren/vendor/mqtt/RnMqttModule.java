/*
 * Every method returns at once, with nothing passed back through return values. connect starts
 * MqttPingService with the options, while publish, disconnect and setOptions only post events on
 * GlobalBus for the service to act on. Results reach JavaScript only as device events sent through
 * emitDeviceEvent.
 */
package com.telteren.vendor.mqtt;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.telteren.vendor.eventbus.Events;
import com.telteren.vendor.eventbus.GlobalBus;
import com.telteren.vendor.services.MqttPingService;

/**
 * React Native module registered as "RnMqtt". It starts MqttPingService, hands JavaScript's
 * calls to it over the event bus and sends the service's events to JavaScript.
 */
public class RnMqttModule extends ReactContextBaseJavaModule {
  public static MqttPingService pingService;
  /**
   * Static so that emitDeviceEvent works without a module instance; each new module overwrites it
   * with its own context.
   */
  private static ReactApplicationContext reactContext;

  public RnMqttModule(ReactApplicationContext reactContext) {
    super(reactContext);
    RnMqttModule.reactContext = reactContext;
  }

  @NonNull
  @Override
  public String getName() {
    return "RnMqtt";
  }

  public static void emitDeviceEvent(String event, WritableMap map) {
    // Nothing is sent while no module, and so no JavaScript side, exists.
    if(reactContext != null) {
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(event, map);
    }
  }

  @ReactMethod
  public void connect(ReadableMap options) {
    Intent intent = new Intent(reactContext, MqttPingService.class);
    // The options travel as a Serializable extra under the key mqttOptions.
    intent.putExtra("mqttOptions", new RNParams(options));
    // On Android 8 and later, a service started this way has to call startForeground within a few
    // seconds, or the system treats it as an error.
    ContextCompat.startForegroundService(reactContext, intent);
  }

  @ReactMethod
  public void publish(String topic, String message) {
    // If no subscriber is registered yet, EventBus drops the event instead of queueing it.
    GlobalBus.getBus()
      .post(new Events.EmitSocketEvent(topic, message));
  }

  @ReactMethod
  public void disconnect() {
    GlobalBus.getBus()
      .post(new Events.StopService());
  }

  @ReactMethod
  public void setOptions(ReadableMap options) {
    // Sends the new options to a service that is already running instead of starting one.
    GlobalBus.getBus()
      .post(new Events.EventRNParams(new RNParams(options)));
  }
}

/*
 * Plain value classes posted on GlobalBus. EventBus delivers by event class, so each kind of
 * message needs its own type. EmitSocketEvent carries an MQTT topic in eventName, which is how
 * RnMqttModule.publish fills it. StopService has no data, and EventRNParams wraps a fresh set of
 * options.
 */
package com.telteren.vendor.eventbus;

import com.telteren.vendor.mqtt.RNParams;

/**
 * The events posted on GlobalBus.
 */
public class Events {

  public static class SocketConnected {
    private final String message;

    public SocketConnected(String message) {
      this.message = message;
    }
  }

  public static class EmitSocketEvent {
    private final String eventName;
    private final String message;

    public EmitSocketEvent(String eventName, String message) {
      this.eventName = eventName;
      this.message = message;
    }

    public String getEventName() {
      return eventName;
    }

    public String getMessage() {
      return message;
    }
  }

  public static class StopService {
  }

  public static class EventRNParams {
    private final RNParams params;

    public EventRNParams(RNParams params) {
      this.params = params;
    }

    public RNParams getParams() {
      return params;
    }
  }
}

/*
 * Returns EventBus's process-wide default instance on every call, so posters and subscribers share
 * one bus.
 */
package com.telteren.vendor.eventbus;

import org.greenrobot.eventbus.EventBus;

/**
 * The one event bus between the React modules and MqttPingService.
 */
public class GlobalBus {
  public static EventBus getBus() {
    return EventBus.getDefault();
  }
}

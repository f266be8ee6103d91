/*
 * Error always logs at error level under the fixed tag RnMqtt, while d logs at debug level under
 * the caller's tag.
 */
package com.telteren.vendor.mqtt;

import android.util.Log;

/**
 * Writes the MQTT side's messages to the Android log.
 */
public class Logger {
  private static final String TAG = "RnMqtt";

  public static void Error(String message) {
    Log.e(TAG, message);
  }

  public static void d(String tag, String message) {
    Log.d(tag, message);
  }
}

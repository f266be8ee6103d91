/*
 * Writes log events to the Android log under the tag DataDog.
 */
package com.telteren.vendor.services;

import android.util.Log;

import java.util.Map;

public class Utils {
  private static final String TAG = "DataDog";

  /**
   * Writes a log event with its properties to the Android log at priority loggerType (4 info,
   * 5 warn, 6 error). Uploading to Datadog is not part of this code.
   */
  public static void sendDataDogLog(String message, Map<String, Object> properties, int loggerType) {
    // For example, message "trip" with properties {id=1} logs "trip {id=1}"; null properties
    // appear as "null".
    Log.println(loggerType, TAG, message + " " + properties);
  }
}

/*
 * Captures the JavaScript options map once into immutable fields. The values can then ride in an
 * Intent extra or an EventRNParams bus event without holding on to the ReadableMap. String options
 * are read as given, and boolean and integer options fall back to defaults when their key is
 * absent.
 */
package com.telteren.vendor.mqtt;

import com.facebook.react.bridge.ReadableMap;

import java.io.Serializable;

/**
 * The MQTT options that JavaScript passes, kept so that they can travel in an Intent.
 */
public class RNParams implements Serializable {
  private final String uri;
  private final String clientId;
  private final String userId;
  private final String userType;
  private final String companyId;
  private final String serviceType;
  private final String willtopic;
  private final boolean live;
  private final boolean autoReconnect;
  private final int keepAlive;
  private final int connectionTimeout;

  public RNParams(ReadableMap options) {
    uri = options.getString("uri");
    clientId = options.getString("clientId");
    userId = options.getString("userId");
    userType = options.getString("userType");
    companyId = options.getString("companyId");
    serviceType = options.getString("serviceType");
    willtopic = options.getString("willtopic");
    // A missing live or autoReconnect key means false; Example's options, for instance, give false
    // for both.
    live = options.hasKey("live") && options.getBoolean("live");
    autoReconnect = options.hasKey("autoReconnect") && options.getBoolean("autoReconnect");
    // Paho's defaults, in seconds.
    keepAlive = options.hasKey("keepAlive") ? options.getInt("keepAlive") : 60;
    // An absent key gives 60 and 30 seconds; Example passes neither, so its connection uses these
    // values.
    connectionTimeout = options.hasKey("connectionTimeout") ? options.getInt("connectionTimeout") : 30;
  }

  public String getUri() {
    return uri;
  }

  public String getClientId() {
    return clientId;
  }

  public String getUserId() {
    return userId;
  }

  public String getUserType() {
    return userType;
  }

  public String getCompanyId() {
    return companyId;
  }

  public String getServiceType() {
    return serviceType;
  }

  public String getWilltopic() {
    return willtopic;
  }

  public boolean getLive() {
    return live;
  }

  public boolean getAutoReconnect() {
    return autoReconnect;
  }

  public int getKeepAlive() {
    return keepAlive;
  }

  public int getConnectionTimeout() {
    return connectionTimeout;
  }
}

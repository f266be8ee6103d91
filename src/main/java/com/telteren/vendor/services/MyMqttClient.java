/*
 * Extends Paho's asynchronous client and keeps shared state in static volatile fields. A new
 * MqttPingService can therefore find the client and connection status left by an earlier one. Each
 * construction makes the new client the current one. connect marks a connection as in progress
 * until the caller's listener clears the flag. Paho's internal comms are opened up so a bare
 * PINGREQ can be sent.
 */
package com.telteren.vendor.services;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPingReq;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The Paho client of MqttPingService, with the state that outlives a service instance: the client
 * in use, whether a connect is in progress and the connection state (0 torn down, 1 failed or
 * offline, 2 connected, 3 retry pending).
 */
public class MyMqttClient extends MqttAsyncClient {
  private static volatile MyMqttClient mqttAndroidClient;
  private static volatile boolean connecting;
  private static volatile int currentConnectionState;
  private MqttCallbackExtended mqttCallbackExtended;

  public MyMqttClient(String serverURI, String clientId, MemoryPersistence persistence) throws MqttException {
    super(serverURI, clientId, persistence);
    // The newest client always wins, and an older one is no longer reachable through the static
    // getter.
    mqttAndroidClient = this;
  }

  public static MyMqttClient getMqttAndroidClient() {
    return mqttAndroidClient;
  }

  public static void setMqttAndroidClient(MyMqttClient client) {
    mqttAndroidClient = client;
  }

  public static boolean isConnecting() {
    return connecting;
  }

  public static void setConnecting(boolean isConnecting) {
    connecting = isConnecting;
  }

  public static int getCurrentConnectionState() {
    return currentConnectionState;
  }

  public static void setCurrentConnectionState(int state) {
    currentConnectionState = state;
  }

  public static MqttCallbackExtended getMqttCallbackExtended() {
    // Read into a local once, so a concurrent setMqttAndroidClient(null) between the null check
    // and the field access cannot cause a NullPointerException.
    MyMqttClient client = mqttAndroidClient;
    return client == null ? null : client.mqttCallbackExtended;
  }

  public void setMqttCallback(MqttCallbackExtended callback) {
    // Also kept in a field so that getMqttCallbackExtended can hand it back.
    mqttCallbackExtended = callback;
    setCallback(callback);
  }

  public ClientComms getClientComms() {
    return comms;
  }

  @Override
  public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback) throws MqttException {
    // Cleared by the caller's listener once the connect succeeds or fails.
    connecting = true;
    return super.connect(options, userContext, callback);
  }

  public void pingreq() throws MqttException {
    // Sends without waiting for an answer; the fresh token is not kept, so nothing here tracks the
    // reply.
    comms.sendNoWait(new MqttPingReq(), new MqttToken(getClientId()));
  }
}

/*
 * Runs the app's MQTT connection inside a foreground Android service and relays it to React
 * Native. onStartCommand reads connection options, shows a persistent notification and calls
 * initMQTT, which builds or reuses the shared client and hands off to connectMQTT. A connect
 * success installs the user topic subscription and starts a ten-second ping loop on a shared
 * main-thread Handler. Failures, lost connections and failed pings schedule a delayed reconnect. A
 * connection-state number kept on MyMqttClient stops duplicate retries. Events reach JavaScript
 * through RnMqttModule.emitDeviceEvent, and the event bus lets other code publish messages, swap
 * options or stop the service.
 */
package com.telteren.vendor.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.telteren.vendor.MainActivity;
import com.telteren.vendor.R;
import com.telteren.vendor.awsutils.AWSIotKeystoreHelper;
import com.telteren.vendor.awsutils.AWSIotSslUtility;
import com.telteren.vendor.eventbus.Events;
import com.telteren.vendor.eventbus.GlobalBus;
import com.telteren.vendor.mqtt.Logger;
import com.telteren.vendor.mqtt.RNParams;
import com.telteren.vendor.mqtt.RnMqttModule;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Headless JS service that owns the MQTT client lifetime; its callbacks and runnables all read and
 * write the mqttAndroidClient and mqttOptions fields set here.
 */
public class MqttPingService extends HeadlessJsTaskService {


  /**
   * All three intervals are in milliseconds: pings every 10 s, reconnect after 5 s when there is
   * no network, otherwise after 30 s.
   */
  private final int PING_INTERVAL = 10000;
  private final int MQTT_RECONNECT_INTERVAL_ON_NO_INTERNET = 5000;
  private final int MQTT_RECONNECT_INTERVAL = 30000;
  /**
   * Set from the start intent or replaced by an EventRNParams bus event; every connect, will and
   * subscribe step reads it, so it must be non-null before initMQTT runs.
   */
  RNParams mqttOptions;
  private boolean isMQTT = true;
  private String clientId;
  private String mqttTopic = "";
  private Runnable mqttConnectRunnable;
  /**
   * Counts completed connections, not failed attempts; connectionLost compares it with 5 to decide
   * between retrying and shutting the service down.
   */
  private int reconnectCount = 0;
  public  MyMqttClient mqttAndroidClient;
  /**
   * Static so that a service instance created later can cancel pings and reconnects left queued by
   * an earlier instance; it is bound to the main looper, so all queued runnables run on the UI
   * thread.
   */
  private static Handler mHandler;
  /**
   * Held only around a single pingreq call in mqttPingRunnable.
   */
  private PowerManager.WakeLock wakelock;


  public MqttPingService() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Resets the shared connecting flag and clears any callbacks still queued on the static handler,
   * so a restarted service does not inherit a pending ping or reconnect.
   */
  @Override
  public void onCreate() {
    Logger.Error("OnStartOnCreate");
    MyMqttClient.setConnecting(false);
    if (mHandler == null) {
      mHandler = new Handler(Looper.getMainLooper());
    } else {
      mHandler.removeCallbacksAndMessages(null);
    }
  }

  /**
   * Returns START_STICKY so the system restarts the service after it is killed; on that restart
   * the intent may be null, and then mqttOptions stays null in a fresh instance and no connection
   * is attempted until options arrive.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    RnMqttModule.pingService = this;
    if(intent != null) {
      if (intent.hasExtra("mqttOptions")) {
        mqttOptions = (RNParams) intent.getSerializableExtra("mqttOptions");
      }

    }
    Logger.Error("OnStartOn Start command");
    sendDataDogEvent("MQTT_SERVICE_STARTED", "Service started", Log.INFO);

    // A partial wake lock with a 10-minute timeout keeps the CPU awake while the service moves to
    // the foreground and starts connecting; it is released before returning.
    PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Chat Service");
    wakeLock.acquire(10 * 60 * 1000L); /*10 minutes*/

    // Must run early in onStartCommand, because a service started in the foreground has to call
    // startForeground soon after it starts.
    startForegroundNotification();
    isMQTT = true;
    RnMqttModule.emitDeviceEvent("onStartCommand", Arguments.createMap());
    if(mqttOptions != null) {
      initMQTT();
    }
    // Registers for bus events only once, even though onStartCommand can run many times for the
    // same instance.
    if(!GlobalBus.getBus()
      .isRegistered(this)) {
      GlobalBus.getBus()
        .register(this);
    }
    wakeLock.release();
    return START_STICKY;
  }

  /**
   * When the user swipes the app away, an alarm restarts this service one second later;
   * FLAG_ONE_SHOT lets the pending intent fire only once.
   */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    //restart the task if task is removed
    Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
    restartServiceIntent.setPackage(getPackageName());
    PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
    AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    // ELAPSED_REALTIME does not wake the device, so the restart waits until the device is next
    // awake if it is asleep at that moment.
    alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);

    super.onTaskRemoved(rootIntent);
  }

  /**
   * Sends a goodbye message, then tears down the client: it stops the ping loop, publishes the
   * user's identity, forcibly disconnects and closes, and finally clears both the field and the
   * shared MyMqttClient reference so that the next initMQTT builds a new client.
   */
  private void disconnectMQTT() {
    try {
      Logger.Error("clearAllVariablesAndDisconnect 2");
      mHandler.removeCallbacks(mqttPingRunnable);
      if (mqttAndroidClient == null) {
        return;
      }
      Logger.Error("clearAllVariablesAndDisconnect 3");
      if (mqttAndroidClient.isConnected()) {
        Logger.Error("clearAllVariablesAndDisconnect 4");
        try {
          JSONObject data = new JSONObject();
          String companyId = mqttOptions.getCompanyId();
          // An empty company id, or the literal text "null", is replaced by a fixed string before
          // it is published.
          companyId = TextUtils.isEmpty(companyId)
            || "null".equals(companyId) ? " Utils.COMMON_COMPANY_ID" : companyId;
          data.put("user_id", mqttOptions.getUserId());
          data.put("user_type", mqttOptions.getUserType());
          data.put("company_id", companyId);
          String serviceType = mqttOptions.getServiceType();
          // Strips square brackets from a list-like service type, for example "[food,taxi]"
          // becomes "food,taxi".
          serviceType = !TextUtils.isEmpty(serviceType) ? serviceType.replaceAll("\\[",
            "").replaceAll("]", "") : "";
          data.put("service_type", serviceType);
          Logger.Error("clearAllVariablesAndDisconnect 5");
          Map<String, String> map = new HashMap<>();
          Iterator<String> keys = data.keys();
          while (keys.hasNext()) {
            String key = keys.next();
            String value = data.optString(key);
            map.put(key, value);
          }
          Logger.Error("clearAllVariablesAndDisconnect 6");
          // The topic depends on the live flag: "disconnect" when it is true, "local_disconnect"
          // otherwise; publishMessage blocks until the write finishes, so it runs before the
          // forced disconnect below.
          publishMessage(mqttOptions.getLive() ? "disconnect" : "local_disconnect", data.toString());

          // Quiesce time 0 and disconnect timeout 5000 ms; false means no DISCONNECT packet is
          // sent to the broker.
          mqttAndroidClient.disconnectForcibly(0, 5000,
            false); /* Clearing all non transmitted messages */
        } catch (Exception exception) {
          exception.printStackTrace();
        }
      }
      try {
        // Close runs whether or not the client was connected, and its failure is only printed, so
        // the references below are still cleared.
        mqttAndroidClient.close(true);
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      mqttAndroidClient = null;
      MyMqttClient.setMqttAndroidClient(null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Unregisters from the bus first, so EmitSocketEvent messages stop reaching a client that is
   * being closed, then disconnects and resets the shared state to 0.
   */
  private synchronized void clearAllVariablesAndDisconnect() {
    if(GlobalBus.getBus()
      .isRegistered(this)) {
      GlobalBus.getBus()
        .unregister(this);
    }
    Logger.Error("clearAllVariablesAndDisconnect ");
    disconnectMQTT();
    MyMqttClient.setCurrentConnectionState(0);
    // Drops every queued ping and reconnect on the static handler, so nothing reconnects after
    // teardown.
    mHandler.removeCallbacksAndMessages(null);
  }


  @Override
  public void onDestroy() {
    Logger.Error("Service On Destroy");
    super.onDestroy();
    // Runs after super.onDestroy so the headless JS service finishes its own cleanup before the
    // MQTT client is torn down.
    clearAllVariablesAndDisconnect();
    sendDataDogEvent("MQTT_SERVICE_DESTROYED", "Service destroyed", Log.INFO);
    RnMqttModule.emitDeviceEvent("onDestroy", Arguments.createMap());
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return super.onUnbind(intent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onRebind(Intent intent) {
    super.onRebind(intent);
  }

  private void sendDataDogEvent(String eventName, String logMessage, int loggerType) {
    sendDataDogEvent(eventName, logMessage, null, loggerType);
  }

  /**
   * Builds the property map for a remote log event; client_id and label are added only when
   * non-empty, and logger_type is always "MQTT".
   */
  private void sendDataDogEvent(String eventName, String logMessage, String label, int loggerType) {
    HashMap<String, Object> properties = new HashMap<>();
    properties.put("event_name", eventName);
    properties.put("logger_type", "MQTT");
    if(!TextUtils.isEmpty(clientId)) {
      properties.put("client_id", clientId);
    }
    if(!TextUtils.isEmpty(label)) {
      properties.put("label", label);
    }
    Utils.sendDataDogLog(logMessage, properties, loggerType);
  }

  // Using Synchronized method to initialize
  private synchronized void initMQTT() {
    // Reuses the client held by MyMqttClient; a new one with in-memory persistence and callbacks
    // is made only when none exists, and a construction error schedules a retry 5 s later instead
    // of connecting.
    mqttAndroidClient = MyMqttClient.getMqttAndroidClient();
    if(mqttAndroidClient == null || mqttAndroidClient.getClientComms() == null || mqttAndroidClient.getClientComms()
      .isClosed()) {
      try {
        clientId = mqttOptions.getClientId();
        Logger.Error("MQTT : " + clientId);
        if(mqttAndroidClient == null) {
          mqttAndroidClient = new MyMqttClient(mqttOptions.getUri(), clientId, new MemoryPersistence());
          setMQTTCallBack();
        }
      } catch (Exception e) {
        sendDataDogEvent("MQTT_INIT_ERROR", e.getMessage(), Log.ERROR);
        setHandleForMQTTReconnect(MQTT_RECONNECT_INTERVAL_ON_NO_INTERNET);
        e.printStackTrace();
      }
    }
    if(mqttAndroidClient != null) {
      // A reused client keeps its own id, so clientId is taken from it when the options did not
      // supply one.
      if(TextUtils.isEmpty(clientId)) {
        clientId = mqttAndroidClient.getClientId();
      }
      connectMQTT();
    }
  }

  /**
   * Installs the connection callbacks only when a client exists and MyMqttClient reports no
   * callback registered yet.
   */
  private void setMQTTCallBack() {
    if(mqttAndroidClient != null && MyMqttClient.getMqttCallbackExtended() == null) {
      MqttCallbackExtended mqttCallbackExtended = new MqttCallbackExtended() {
        @Override
        public void connectComplete(boolean b, String s) {
          // State 2 marks the connection as usable; the ping runnable sends pings only in this
          // state.
          MyMqttClient.setCurrentConnectionState(2);
          Logger.Error("MQTT : Success" + clientId);
          // The count starts at 0, so the first connection logs "Connected For 1 time."; it goes
          // up after onSocketConnected has run.
          String subMessage = "Connected For " + (reconnectCount + 1) + " time.";
          sendDataDogEvent("MQTT_CONNECTED", subMessage, Log.INFO);
          Logger.Error("MQTT : " + subMessage + clientId);
          if(mqttAndroidClient != null) {
            onSocketConnected();
          }
          reconnectCount++;
        }

        @Override
        public void connectionLost(Throwable throwable) {
          Logger.Error("MQTT : The Connection was lost.");
          String msg = convertStackTraceToString(throwable);
          Logger.Error("MQTT : " + msg);
          // The log event depends on connectivity: MQTT_CONNECTION_LOST when the device is online,
          // MQTT_DISCONNECTED with a network note when it is offline.
          onSocketDisConnected();
          if(isConnectedToInternet()) {
            sendDataDogEvent("MQTT_CONNECTION_LOST", msg, Log.ERROR);
          } else {
            sendDataDogEvent("MQTT_DISCONNECTED", "Disconnected due to Network with message : " + msg, Log.WARN);
          }
          // After five or more completed connections, a loss tears everything down on the main
          // thread and stops the service; state 3 set first makes a second loss skip this block,
          // and earlier losses only schedule a reconnect in 30 s.
          if(reconnectCount >= 5) {
            if(MyMqttClient.getCurrentConnectionState() != 3) {
              MyMqttClient.setCurrentConnectionState(3);
              mHandler.post(new Runnable() {
                @Override
                public void run() {
                  clearAllVariablesAndDisconnect();
                  stopPingService();
                  new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                  }, MQTT_RECONNECT_INTERVAL);
                }
              });
            }
          } else {
            setHandleForMQTTReconnect(MQTT_RECONNECT_INTERVAL);
          }
        }

        @Override
        public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {
          Logger.Error("MQTT : " + s + "," + mqttMessage.toString());
          // Only messages on the subscribed user topic are forwarded to JavaScript.
          handleMQTTMessage(s, mqttMessage);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
          if(iMqttDeliveryToken.isComplete()) {
            Logger.Error("MQTT : delivery successfull");
          }
        }
      };
      mqttAndroidClient.setMqttCallback(mqttCallbackExtended);
    }
  }

  /**
   * Builds connect options from mqttOptions: a persistent session (clean session false), automatic
   * reconnect capped at 10 s between tries, up to 1000 in-flight messages and MQTT 3.1.1.
   */
  private MqttConnectOptions getMQTTOptions() {
    MqttConnectOptions options = new MqttConnectOptions();
    options.setAutomaticReconnect(mqttOptions.getAutoReconnect());
    options.setCleanSession(false);
    options.setMaxReconnectDelay(10000);
    options.setKeepAliveInterval(mqttOptions.getKeepAlive());
    options.setConnectionTimeout(mqttOptions.getConnectionTimeout());
    options.setMaxInflight(1000);
    try {
      // Client certificates come from the bundled iot-cert.keystore asset; if loading fails the
      // error is only printed and the default socket factory stays in place.
      KeyStore iotKeyStore = AWSIotKeystoreHelper.getIotKeystore("aws", getAssets().open("iot-cert.keystore"), "<KEYSTORE_PASSWORD>");
      if(iotKeyStore != null) {
        options.setSocketFactory(AWSIotSslUtility.getSocketFactoryWithKeyStore(iotKeyStore, 8883));
      }
    } catch (IOException | NoSuchAlgorithmException | UnrecoverableKeyException | NoSuchProviderException | KeyStoreException | KeyManagementException e) {
      e.printStackTrace();
    }
    // The will payload is the same user JSON as getWillObject, sent on the will topic at QoS 1 and
    // not retained if the client drops without a clean disconnect.
    String will = getWillObject().toString();
    sendDataDogEvent("Setting_Will", will, Log.INFO);
    Logger.Error("MQTT : Will is " + will);
    options.setWill(mqttOptions.getWilltopic(), will.getBytes(), 1, false);
    options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
    return options;
  }

  /**
   * Returns user_id, user_type, company_id and the bracket-stripped service_type; a JSON error
   * leaves the fields added so far and still returns the object.
   */
  private JSONObject getWillObject() {
    JSONObject data = new JSONObject();
    try {
      String companyId = mqttOptions.getCompanyId();
      data.put("user_id", mqttOptions.getUserId());
      data.put("user_type", mqttOptions.getUserType());
      data.put("company_id", companyId);
      String serviceType = mqttOptions.getServiceType();
      serviceType = !TextUtils.isEmpty(serviceType) ? serviceType.replaceAll("\\[", "")
        .replaceAll("]", "") : "";
      data.put("service_type", serviceType);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return data;
  }

  /**
   * Self-rescheduling ping loop, started by onSocketConnected and stopped by disconnectMQTT and
   * clearAllVariablesAndDisconnect.
   */
  private Runnable mqttPingRunnable = new Runnable() {
    @Override
    public void run() {
      Logger.Error("MQTT : Ping Runnable");
      try {
        // Pings only when the client exists, its comms are open, it reports connected and the
        // shared state is 2; otherwise it stops pinging and asks for a reconnect in 30 s.
        if(mqttAndroidClient != null && mqttAndroidClient.getClientComms() != null && !mqttAndroidClient.getClientComms()
          .isClosed() && mqttAndroidClient.isConnected() && MyMqttClient.getCurrentConnectionState() == 2) {
          Logger.Error("MQTT : sending ping");
          @SuppressLint("DefaultLocale") String wl = String.format("MqttService.client.%s", mqttAndroidClient.getClientComms()
            .getClient()
            .getClientId());
          PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
          // The wake lock name includes the client id, for example "MqttService.client.abc" for
          // client id abc, and it is released right after pingreq whether or not that call threw.
          wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wl);
          wakelock.acquire();
          sendDataDogEvent("MQTT_PING_SEND", "Sending Ping", Log.INFO);
          try {
            mqttAndroidClient.pingreq();
          } catch (Exception e) {
            e.printStackTrace();
            sendDataDogEvent("MQTT_PING_SEND_EXCEPTION", e.getMessage(), Log.ERROR);
          }
          if(wakelock.isHeld()) {
            wakelock.release();
          }
          // Removing before posting keeps exactly one ping queued, even when the loop is started
          // from several places.
          mHandler.removeCallbacks(mqttPingRunnable);
          mHandler.postDelayed(mqttPingRunnable, PING_INTERVAL);
        } else {
          sendDataDogEvent("MQTT_NOT_CONNECT_PING", "Client not connected while sending Ping", Log.WARN);
          setHandleForMQTTReconnect(MQTT_RECONNECT_INTERVAL);
        }
      } catch (Exception e) {
        // An unexpected error keeps the loop alive with another ping 10 s later instead of
        // switching to a reconnect.
        e.printStackTrace();
        sendDataDogEvent("PingGenerateException", e.getMessage(), Log.ERROR);
        mHandler.removeCallbacks(mqttPingRunnable);
        mHandler.postDelayed(mqttPingRunnable, PING_INTERVAL);
      }
    }
  };

  /**
   * Schedules one delayed connectMQTT on the shared handler; a delay of 0 means 30000 ms, so 5000
   * logs "Reconnecting in 5 Seconds".
   */
  private synchronized void setHandleForMQTTReconnect(int millis) {
    // The runnable is created once and reused, so removeCallbacks below can always find and
    // replace a retry that is still pending.
    if(mqttConnectRunnable == null) {
      mqttConnectRunnable = new Runnable() {
        @Override
        public void run() {
          connectMQTT();
        }
      };
    }
    // State 3 means a retry is already queued; further requests are ignored until a connect
    // failure (state 1) or a completed connect (state 2) changes the state.
    if(MyMqttClient.getCurrentConnectionState() != 3) {
      mHandler.removeCallbacks(mqttConnectRunnable);
      Logger.Error("Reconnecting in " + (millis == 0 ? MQTT_RECONNECT_INTERVAL : millis) + " Milli Seconds");
      mHandler.postDelayed(mqttConnectRunnable, millis == 0 ? MQTT_RECONNECT_INTERVAL : millis);
      sendDataDogEvent("MQTT_RETRY_SET", "Reconnecting in " + (millis == 0 ? MQTT_RECONNECT_INTERVAL : millis) / 1000 + " Seconds", Log.INFO);
      MyMqttClient.setCurrentConnectionState(3);
    } else {
      sendDataDogEvent("MQTT_RETRY_ALREADY_SET", "Already Retry Set", Log.WARN);
    }
  }

  // Using synchronized method to connect
  private synchronized void connectMQTT() {
    // A missing or closed client is sent back through initMQTT, which builds one and calls
    // connectMQTT again.
    if(mqttAndroidClient == null || mqttAndroidClient.getClientComms() == null || mqttAndroidClient.getClientComms()
      .isClosed()) {
      initMQTT();
      return;
    }
    Logger.Error("MQTT trying to connect! ");
    sendDataDogEvent("MQTT_TRYING_CONNECT", "Trying to Connect MQTT", Log.INFO);
    Logger.Error("MQTT Client state : " + mqttAndroidClient.isConnected());

    // A connect is attempted only when the device is online, the client is not connected and no
    // connect is flagged in progress; offline, the state goes to 1 and a retry is queued in 5 s.
    if(isConnectedToInternet()) {
      if(!mqttAndroidClient.isConnected()) {
        if(!MyMqttClient.isConnecting()) {
          try {
            // The connect is asynchronous: success is handled by connectComplete in the callback
            // set up earlier, while this listener clears the connecting flag and handles failure.
            mqttAndroidClient.connect(getMQTTOptions(), null, new IMqttActionListener() {
              @Override
              public void onSuccess(IMqttToken asyncActionToken) {
                /// Connection successful
                Logger.Error("MQTT : Connected On Connect Callback: ");
                MyMqttClient.setConnecting(false);
              }

              @Override
              public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                // State 1 is set before setHandleForMQTTReconnect so that the reconnect is not
                // skipped as already queued, then the error is sent to JavaScript.
                MyMqttClient.setCurrentConnectionState(1);
                setHandleForMQTTReconnect(MQTT_RECONNECT_INTERVAL);
                MyMqttClient.setConnecting(false);
                WritableMap writableMap = Arguments.createMap();
                writableMap.putString("clent_id", clientId);
                writableMap.putString("error", exception.getMessage());
                RnMqttModule.emitDeviceEvent("error", writableMap);
                Logger.Error("MQTT : Failed to connect to: " + exception.getMessage());
                sendDataDogEvent("MQTT_CONNECT_FAILURE", convertStackTraceToString(exception), Log.ERROR);
              }
            });
          } catch (Exception e) {
            MyMqttClient.setConnecting(false);
            MyMqttClient.setCurrentConnectionState(1);
            setHandleForMQTTReconnect(MQTT_RECONNECT_INTERVAL);
            sendDataDogEvent("MQTT_CONNECT_EXCEPTION", e.getMessage(), Log.ERROR);
            WritableMap writableMap = Arguments.createMap();
            writableMap.putString("clent_id", clientId);
            RnMqttModule.emitDeviceEvent("error", writableMap);
            e.printStackTrace();
          }
        } else {
          sendDataDogEvent("MQTT_CONNECT_IN_PROGRESS", "Connect Already In Progress", Log.WARN);
        }
      } else {
        sendDataDogEvent("MQTT_ALREADY_CONNECTED", "Tried Connecting Mqtt while already connected", Log.WARN);
      }
    } else {
      sendDataDogEvent("MQTT_NO_NETWORK", "MQTT Network is not there on connection", Log.INFO);
      MyMqttClient.setCurrentConnectionState(1);
      setHandleForMQTTReconnect(MQTT_RECONNECT_INTERVAL_ON_NO_INTERNET);
    }
  }

  /**
   * Converts the payload bytes to a String and emits it with its topic as a "message" event;
   * mqttTopic is "" until subscribeToTopic sets it, so before that nothing with a non-empty topic
   * is forwarded.
   */
  private void handleMQTTMessage(String topic, MqttMessage message) {
    if(mqttTopic.equals(topic)) {
      String data = new String(message.getPayload());
      WritableMap writableMap = Arguments.createMap();
      writableMap.putString("topic", topic);
      writableMap.putString("data", data);
      RnMqttModule.emitDeviceEvent("message", writableMap);
    }
  }


  /**
   * Online means the active network exists, is available and is connected.
   */
  public boolean isConnectedToInternet() {
    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
    return activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected();
  }

  /**
   * Returns details.id from the JSON text; empty input, bad JSON or a missing details object all
   * end in "".
   */
  private String getOrderNoForFood(String data) {
    try {
      if(!TextUtils.isEmpty(data)) {
        JSONObject jsonObject = new JSONObject(data).optJSONObject("details");
        return jsonObject.optString("id");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * Direct subscription for callers outside this class; an MqttException is only printed, so the
   * listener may never be called.
   */
  public void subscribe(String topic, int qos, IMqttActionListener listener) {
    try {
      mqttAndroidClient.subscribe(topic, qos, null, listener);
    } catch (MqttException e) {
      e.printStackTrace();
    }
  }

  /**
   * Subscribes at QoS 1 to "users/<companyId>/<userId>", for example company 7 and user 42 give
   * "users/7/42".
   */
  public void subscribeToTopic() {
    String userid = mqttOptions.getUserId()
      .toString();
    String companyId = mqttOptions.getCompanyId();
    // When either id is empty, mqttTopic keeps its previous value, which is "" before any
    // successful subscription.
    if(!TextUtils.isEmpty(userid) && !TextUtils.isEmpty(companyId)) {
      mqttTopic = "users/" + companyId + "/" + userid;
    }
    Logger.Error("MQTT : Going to subscribe " + mqttTopic);
    try {
      mqttAndroidClient.subscribe(mqttTopic, 1, null, new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
          sendDataDogEvent("SubscribedTopics", "Subscribed MQTT Topics", Log.INFO);
          Logger.Error("MQTT : Subscribed!" + mqttTopic);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
          String msg = convertStackTraceToString(exception);
          Logger.Error("MQTT : Subscribe Failed : " + msg);
          sendDataDogEvent("SubscribeTopicsFailed", msg, Log.ERROR);
        }
      });
    } catch (MqttException e) {
      Logger.Error("MQTT : Exception whilst subscribing");
      sendDataDogEvent("SubscribingMQTTError", e.getMessage(), Log.ERROR);
      e.printStackTrace();
    }
  }

  /**
   * Returns the full stack trace as text, or "" for null.
   */
  private String convertStackTraceToString(Throwable throwable) {
    if(throwable != null) {
      String result = "";
      try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw)) {
        throwable.printStackTrace(pw);
        result = sw.toString();

      } catch (IOException e) {
        // Only closing the writers can throw IOException here; in that case the joined cause
        // messages are used instead.
        result = getMsgFromCause(throwable);
      }
      return result;
    }
    return "";
  }

  /**
   * Joins the messages of the throwable and up to four of its causes with " : ", for example
   * "timeout : refused" for one cause; a null message appears as "null".
   */
  private String getMsgFromCause(Throwable throwable) {
    String msg = "";
    int index = 0;
    while (throwable != null && index++ < 5) {
      if(!TextUtils.isEmpty(msg)) {
        msg += " : ";
      }
      msg += throwable.getMessage();
      throwable.printStackTrace();
      throwable = throwable.getCause();
    }
    Logger.Error("MQTT : " + msg);
    return msg;
  }

  /**
   * Runs after every completed connect: emits "connect", subscribes again to the user topic, posts
   * SocketConnected on the bus and restarts the ping loop 10 s later.
   */
  private synchronized void onSocketConnected() {
    WritableMap writableMap = Arguments.createMap();
    writableMap.putString("clent_id", clientId);
    RnMqttModule.emitDeviceEvent("connect", writableMap);
    subscribeToTopic();
    Events.SocketConnected socketConnected = new Events.SocketConnected("");
    GlobalBus.getBus()
      .post(socketConnected);
    mHandler.removeCallbacks(mqttPingRunnable);
    mHandler.postDelayed(mqttPingRunnable, PING_INTERVAL);
  }

  /**
   * Emits "disconnect" to JavaScript, then tries to turn the screen on; an error there is only
   * printed.
   */
  private void onSocketDisConnected() {
    WritableMap writableMap = Arguments.createMap();
    writableMap.putString("clent_id", clientId);
    RnMqttModule.emitDeviceEvent("disconnect", writableMap);

    try {
      wakeScreenIfOff();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @SuppressLint("DefaultLocale")
  public boolean publishMessage(String topic, String message) {
    try {
      Logger.Error("clearAllVariablesAndDisconnect 7");
      if(mqttAndroidClient != null) {
        Logger.Error("clearAllVariablesAndDisconnect 8");
        if(mqttAndroidClient.isConnected()) {
          Logger.Error("clearAllVariablesAndDisconnect 9");
          MqttMessage publishMessage = new MqttMessage();
          publishMessage.setPayload(message.getBytes());
          Logger.d("MQTT", "Message Sending to " + topic);
          // The message is sent at QoS 0 and is not retained. Nothing is queued: the method
          // waits up to 5000 ms until the message is written, so that the goodbye of
          // disconnectMQTT is not dropped unsent, and returns false when the client is null,
          // disconnected, or when publishing throws or times out.
          mqttAndroidClient.publish(topic, message.getBytes(), 0, false).waitForCompletion(5000);
          return true;
        }
      }
    } catch (MqttException e) {
      System.err.println("Error Publishing: " + e.getMessage());
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Publishes each bus event to a topic equal to the event name; isMQTT is only ever set to true
   * in this class.
   */
  @Subscribe
  public void onEmitSocketEvent(Events.EmitSocketEvent emitSocketEvent) {
    Logger.Error("Event Bus EmitSocketEvent - " + emitSocketEvent.getEventName() + " : " + emitSocketEvent.getMessage());
    if(isMQTT) {
      publishMessage(emitSocketEvent.getEventName(), emitSocketEvent.getMessage());
    }
  }

  /**
   * Stops everything in response to a bus request: client teardown first, then foreground removal
   * and stopSelf.
   */
  @Subscribe
  public void onStopService(Events.StopService stopService) {
    clearAllVariablesAndDisconnect();
    stopPingService();
  }

  /**
   * Only replaces the options; the new values are read at the next initMQTT or connect, and a null
   * event or params is ignored.
   */
  @Subscribe
  public void onRnParams(Events.EventRNParams rnParamsEvent) {
    if(rnParamsEvent != null && rnParamsEvent.getParams() != null) {
      mqttOptions = rnParamsEvent.getParams();
    }
  }

  /**
   * Removes the notification together with the foreground state, then stops this service.
   */
  private void stopPingService() {
    stopForeground(true);
    stopSelf();
  }

  /**
   * Builds the ongoing notification that opens MainActivity when tapped; on Android O and later
   * the channel must exist before a notification can use it, so it is created here, and creating
   * an existing channel again is allowed.
   */
  public Notification getNotification(Context context, String appName) {

    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), Intent.FLAG_ACTIVITY_NEW_TASK);

    String CHANNEL_ID = "my_channel_01";// The id of the channel.

    // Create notification builder.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID).setContentTitle(appName)
      .setContentText("Running...")
      .setSmallIcon(R.drawable.ic_notification_icon)
      .setContentIntent(pendingIntent)
      .setOngoing(true);

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence channelName = "Channel human readable title";
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, importance);

      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      Objects.requireNonNull(notificationManager);
      notificationManager.createNotificationChannel(notificationChannel);
      builder.setChannelId(notificationChannel.getId());
    }
    return builder.build();
  }

  /**
   * This method will set the service as a foreground service and also sets a notification.
   */
  private void startForegroundNotification() {
    // Get the notification for the service and start being a service in the foreground.
    Context context = getBaseContext();
    String appName = getString(R.string.app_name);
    // Notification id 1337 stays the same for the whole service, so each later onStartCommand
    // updates the same notification.
    startForeground(1337, getNotification(context, appName));
  }

  /**
   * When the screen is off, a full wake lock with ACQUIRE_CAUSES_WAKEUP turns it on and a partial
   * lock keeps the CPU running; both are released by their 10-second timeouts.
   */
  private void wakeScreenIfOff() {
    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    if(!powerManager.isScreenOn()) {
      PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
      wl.acquire(10000);
      PowerManager.WakeLock wl_cpu = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");

      wl_cpu.acquire(10000);
    }
  }
}

/*
 * Drives MqttPingService the way the app does: host.mqtt.connect asks Android to start the
 * service, and Robolectric then builds the service from that started intent. Outcomes are watched
 * in three places: JsHost events, DataDog log lines captured by ShadowLog, and a second Paho
 * client (the observer) on the same broker. The service's timed steps, the ping after 10 s and the
 * retry after 30 s, only run when a test idles the main looper. tearDown has to wait for any
 * connect still in progress before it destroys the service and closes the observer.
 */
package com.telteren.vendor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.telteren.vendor.JsHost;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs MqttPingService against the broker on this machine (mosquitto on port 1883).
 */
@RunWith(RobolectricTestRunner.class)
public class MqttPingServiceTest {
    private static final String BROKER = "tcp://localhost:1883";
    private final JsHost host = new JsHost();
    // Each test's own client id, so that no client left by another test takes its connection over.
    private final String clientId = "vendor-" + System.nanoTime();
    /**
     * Paho's thread fills this queue through the observer's callbacks and awaitReceived drains it,
     * so the queue must be thread-safe. Each entry holds the topic and then the payload.
     */
    private final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
    /**
     * Stays null unless a test calls observe; tearDown only closes it in that case.
     */
    private MqttClient observer;
    /**
     * Set by start; tearDown destroys the service only if start ran.
     */
    private ServiceController<MqttPingService> controller;

    /**
     * The connect options as JavaScript would pass them. serviceType is a JSON array string, and
     * the goodbye message carries it as "1,2". The message topic users/c1/<userId> is built from
     * companyId and userId.
     */
    private WritableMap options(String uri, String userId) {
        WritableMap options = Arguments.createMap();
        options.putString("uri", uri);
        options.putString("clientId", clientId);
        options.putString("userId", userId);
        options.putString("companyId", "c1");
        options.putString("userType", "driver");
        options.putString("serviceType", "[1,2]");
        options.putString("willtopic", "will/vendor");
        return options;
    }

    /**
     * Connects through RnMqttModule and builds the service that it starts, as Android would.
     */
    private MqttPingService start(WritableMap options) {
        host.mqtt.connect(options);
        // connect only records a service start; Robolectric does not run it. The intent is taken
        // from the application shadow and given to the service built here.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // create followed by startCommand gives the order in which Android calls onCreate and
        // onStartCommand.
        controller = Robolectric.buildService(MqttPingService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    private void observe(String... topics) throws Exception {
        // The observer always uses the id "observer". MQTT brokers drop an earlier session that
        // has the same id, so only one observer is ever live.
        observer = new MqttClient(BROKER, "observer", new MemoryPersistence());
        observer.connect();
        for (String topic : topics) {
            // A QoS 1 subscription. Subscribing before the service starts lets a test catch
            // messages that are published right after the service connects.
            observer.subscribe(topic, 1, (t, message) -> received.add(new String[]{t, new String(message.getPayload())}));
        }
    }

    /**
     * The payload of the next message on topic that contains text; earlier tests' goodbyes and
     * wills may still come in.
     */
    private String awaitReceived(String topic, String text) throws InterruptedException {
        while (true) {
            // Each poll waits up to 10 s. Silence for longer fails the test, while a message on
            // another topic or with other text just starts a new wait.
            String[] message = received.poll(10, TimeUnit.SECONDS);
            assertTrue("nothing received on " + topic, message != null);
            if (message[0].equals(topic) && message[1].contains(text)) {
                return message[1];
            }
        }
    }

    private static void awaitLog(String eventName, int count) {
        // JsHost.await repeats this check until it holds. The count is cumulative within a test,
        // so after a reconnect the test waits for 2 lines.
        JsHost.await(() -> ShadowLog.getLogsForTag("DataDog").stream()
                .filter(log -> log.msg.contains("event_name=" + eventName)).count() >= count);
    }

    @After
    public void tearDown() throws Exception {
        // Paho refuses to close a client that is still connecting, which would then connect for
        // the next test.
        JsHost.await(() -> MyMqttClient.getMqttAndroidClient() == null
                || !MyMqttClient.getMqttAndroidClient().getClientComms().isConnecting());
        if (controller != null) {
            controller.destroy();
        }
        // Null in tests that never called observe.
        if (observer != null) {
            observer.disconnect();
            observer.close();
        }
    }

    @Test
    public void connectsInForegroundAndHandsOnMessagesOfItsTopic() throws Exception {
        MqttPingService service = start(options(BROKER, "u1"));
        // The service must have gone into the foreground with notification id 1337.
        assertEquals(1337, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(clientId, ((WritableMap) host.awaitEvent("connect", 1)).getString("clent_id"));
        // The observer publishes only after the subscription is logged; a message sent before the
        // subscription existed would not reach the service.
        awaitLog("SubscribedTopics", 1);

        observe();
        observer.publish("users/c1/u1", new MqttMessage("trip 7".getBytes()));
        assertEquals(Map.of("topic", "users/c1/u1", "data", "trip 7"), ((WritableMap) host.awaitEvent("message", 1)).toHashMap());
    }

    @Test
    public void publishReachesTheBroker() throws Exception {
        // The observer subscribes first so that the publish below cannot arrive before it is
        // listening.
        observe("trips/7");
        start(options(BROKER, "u1"));
        // The connect event is awaited so the publish goes out over an open connection.
        host.awaitEvent("connect", 1);
        host.mqtt.publish("trips/7", "accepted");
        awaitReceived("trips/7", "accepted");
    }

    @Test
    public void pingsTenSecondsAfterConnect() {
        start(options(BROKER, "u1"));
        awaitLog("SubscribedTopics", 1);
        // Robolectric's main looper only runs delayed tasks when its clock is advanced. Idling it
        // for 10 s lets the ping that follows the subscription run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        awaitLog("MQTT_PING_SEND", 1);
        assertEquals(0, ShadowLog.getLogsForTag("DataDog").stream().filter(log -> log.msg.contains("MQTT_PING_SEND_EXCEPTION")).count());
    }

    @Test
    public void setOptionsTakesEffectAtTheNextConnect() throws Exception {
        start(options(BROKER, "u1"));
        awaitLog("SubscribedTopics", 1);
        // The connection stays u1's; the new options only apply at the next connect, which the
        // takeover below forces.
        host.mqtt.setOptions(options(BROKER, "u2"));

        // A second client with the same id takes the connection over; the service reconnects 30 s later.
        MqttClient takeover = new MqttClient(BROKER, clientId, new MemoryPersistence());
        takeover.connect();
        // MQTT_RETRY_SET shows that the service saw it had lost the connection and scheduled a
        // reconnect.
        awaitLog("MQTT_RETRY_SET", 1);
        takeover.disconnect();
        takeover.close();
        // Advancing 30 s runs that reconnect, which gives the second connect event and the second
        // subscription.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        host.awaitEvent("connect", 2);
        awaitLog("SubscribedTopics", 2);

        observe();
        // A message on u2's topic arriving shows that the reconnect used the options from
        // setOptions.
        observer.publish("users/c1/u2", new MqttMessage("for u2".getBytes()));
        assertEquals("users/c1/u2", ((WritableMap) host.awaitEvent("message", 1)).getString("topic"));
    }

    @Test
    public void disconnectSaysGoodbyeThenLeavesWithTheWillAndStops() throws Exception {
        observe("local_disconnect", "will/vendor");
        MqttPingService service = start(options(BROKER, "u3"));
        host.awaitEvent("connect", 1);
        host.mqtt.disconnect();

        // The goodbye has to name u3, and its service_type is the "[1,2]" option written as "1,2".
        String goodbye = awaitReceived("local_disconnect", "\"user_id\":\"u3\"");
        assertTrue(goodbye, goodbye.contains("\"service_type\":\"1,2\""));
        // After the goodbye, a message naming u3 is also expected on the will topic from the
        // options.
        awaitReceived("will/vendor", "\"user_id\":\"u3\"");
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Disconnecting has to clear the static client as well as stop the service.
        assertNull(MyMqttClient.getMqttAndroidClient());
    }

    @Test
    public void unreachableBrokerGivesErrorAndRetries() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port from the OS. Closing the socket leaves nothing listening
        // there, so the connection attempt is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        start(options("tcp://localhost:" + closedPort, "u1"));
        host.awaitEvent("error", 1);
        // The state is read only after connecting has ended, so it is the state that follows the
        // failure.
        JsHost.await(() -> !MyMqttClient.isConnecting());
        assertEquals(3, MyMqttClient.getCurrentConnectionState());

        // Advancing 30 s runs the scheduled retry, which fails again and gives a second error
        // event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        host.awaitEvent("error", 2);
    }

    @Test
    public void taskRemovalSchedulesRestart() {
        MqttPingService service = start(options(BROKER, "u1"));
        // Called directly, as Android would call it when the user swipes the app away.
        service.onTaskRemoved(new Intent());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // ELAPSED_REALTIME counts from boot and does not wake the device.
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(MqttPingService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The alarm's PendingIntent must start the service, not an activity.
        assertFalse(shadowOf(alarm.operation).isActivity());
    }
}

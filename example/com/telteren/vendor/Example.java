/*
 * Calls the real modules the way JavaScript would. Each query call gets a fresh promise through
 * print, which blocks until the promise settles. The MQTT part has to do what Android would do
 * itself: connect only records a service start, so the test takes that Intent and drives
 * MqttPingService by hand. It then waits for the subscription log line, publishes, and waits for
 * the echoed event. With no broker reachable at the uri in options, these waits fail with an
 * AssertionError after ten seconds.
 */
package com.telteren.vendor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.telteren.vendor.services.MqttPingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.function.Consumer;

/**
 * Does the JavaScript host's part: calls the app's modules as JavaScript would and prints what
 * each promise gives, then connects to the MQTT broker on this machine and prints the device
 * events. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        JsHost host = new JsHost();
        // Replaces the emitter that JsHost installed, so each event is still recorded for
        // awaitEvent and is also printed.
        host.context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (eventName, data) -> {
            host.events.add(new Object[]{eventName, data});
            System.out.println("event " + eventName + ": " + data);
        });

        // The arguments run origin latitude, origin longitude, destination latitude, destination
        // longitude, then travel mode.
        print("getDistance(19.0760,72.8777 -> 18.9220,72.8347, walking)",
                promise -> host.awsUtils.getDistance(19.0760, 72.8777, 18.9220, 72.8347, "walking", promise));
        print("getDirections(19.0760,72.8777 -> 18.9220,72.8347)",
                promise -> host.awsUtils.getDirections(19.0760, 72.8777, 18.9220, 72.8347, "driving", promise));
        print("getPlaces(19.0,72.85, fuel)", promise -> host.awsUtils.getPlaces(19.0, 72.85, "fuel", "", promise));
        print("getPlaceDetail(Central Station, IN)",
                promise -> host.awsUtils.getPlaceDetail("session-1", "Central Station", "19.0,72.85", "IN", promise));
        print("getPlaceDetail(Atlantis, IN)",
                promise -> host.awsUtils.getPlaceDetail("session-1", "Atlantis", "19.0,72.85", "IN", promise));

        WritableMap options = Arguments.createMap();
        options.putString("uri", "tcp://localhost:1883");
        options.putString("clientId", "vendor-example");
        options.putString("userId", "42");
        options.putString("companyId", "7");
        options.putString("userType", "driver");
        options.putString("willtopic", "will/vendor-example");
        host.mqtt.connect(options);
        // Android would start the service; Robolectric only records the intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // create and then startCommand with flags 0 and start id 1 hand the service the recorded
        // Intent, which carries the RNParams extra.
        ServiceController<MqttPingService> service = Robolectric.buildService(MqttPingService.class, intent).create().startCommand(0, 1);
        // Ends when a line under that tag mentions SubscribedTopics, which this run takes as the
        // sign that the subscriptions are in place before it publishes.
        JsHost.await(() -> ShadowLog.getLogsForTag("DataDog").stream().anyMatch(log -> log.msg.contains("SubscribedTopics")));
        // Published on the app's own topic, so the broker hands it back as a "message" event.
        host.mqtt.publish("users/7/42", "{\"trip\":1}");
        host.awaitEvent("message", 1);
        // disconnect only posts StopService on the bus; destroy then ends the service through its
        // controller.
        host.mqtt.disconnect();
        service.destroy();
    }

    private static void print(String call, Consumer<Promise> method) {
        JsHost.Result result = new JsHost.Result();
        method.accept(result.promise);
        result.await();
        // A rejection prints only the error's message, and a resolution prints the value's own
        // text form.
        System.out.println(call + " => " + (result.error != null ? "rejected: " + result.error.getMessage() : result.value));
    }
}

/*
 * Builds a ReactApplicationContext on the Robolectric application and installs an emitter that
 * records every device event in order. Both modules are taken from VendorPackage. Result wraps a
 * PromiseImpl and records the outcome. Result.await and awaitEvent both wait through the static
 * await, which polls a condition while running queued main-looper work.
 */
package com.telteren.vendor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.telteren.vendor.lambda.AwsUtilsModule;
import com.telteren.vendor.mqtt.RnMqttModule;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does the JavaScript host's part under Robolectric: makes the React context, gets the modules
 * through the app's package, keeps the device events and settles promises.
 */
public class JsHost {
    public final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    /**
     * Copy-on-write, so events added from MQTT threads cannot break a stream that awaitEvent is
     * iterating on the test thread.
     */
    public final List<Object[]> events = new CopyOnWriteArrayList<>();
    public final AwsUtilsModule awsUtils;
    public final RnMqttModule mqtt;

    public JsHost() {
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (eventName, data) -> events.add(new Object[]{eventName, data}));
        List<NativeModule> modules = new VendorPackage().createNativeModules(context);
        // Casts by position, relying on the order that VendorPackage.createNativeModules returns.
        awsUtils = (AwsUtilsModule) modules.get(0);
        mqtt = (RnMqttModule) modules.get(1);
    }

    /**
     * A promise as JavaScript holds it: settled once, with a value or an error.
     */
    public static class Result {
        public volatile boolean settled;
        public volatile Object value;
        public volatile Throwable error;
        /**
         * value or error is written before settled. With volatile fields, a poller that sees
         * settled true also sees the outcome.
         */
        public final Promise promise = new PromiseImpl(args -> {
            value = args[0];
            settled = true;
        }, args -> {
            error = (Throwable) args[0];
            settled = true;
        });

        /**
         * Runs the main looper until the promise settles, for at most ten seconds.
         */
        public Object await() {
            JsHost.await(() -> settled);
            // A rejection still returns null here, so callers check error themselves.
            return value;
        }
    }

    /**
     * The data of the count-th event of that name, waiting for it while the main looper runs.
     */
    public Object awaitEvent(String eventName, int count) {
        await(() -> events.stream().filter(event -> event[0].equals(eventName)).count() >= count);
        // With count 2 and the events message, status, message, the filter keeps both messages and
        // skip(1) yields the second one's data.
        return events.stream().filter(event -> event[0].equals(eventName)).skip(count - 1).findFirst().get()[1];
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // A condition that already holds returns at once, without idling the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            // Runs the tasks posted to the main thread; the sleep then gives background threads
            // time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

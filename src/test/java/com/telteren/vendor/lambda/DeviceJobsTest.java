/*
 * Drives AwsUtilsModule through JsHost the way JavaScript would and checks its device jobs against
 * Robolectric's shadows. The jobs covered are geocoding, the overlay and battery permission flows,
 * notifications, app launching, window flags and the payment signature. Outcomes are read from
 * JsHost.Result, or from recording when a test must show that a method settles exactly once.
 * Methods that need a current activity only see one after host.context.onHostResume(activity).
 * Tests therefore call it before the step that needs it, and some first call a method without it.
 */
package com.telteren.vendor.lambda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.telteren.vendor.JsHost;
import com.telteren.vendor.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * JUnit builds a new instance per test, so every test gets its own host and a freshly set up
     * MainActivity.
     */
    private final JsHost host = new JsHost();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setup() takes the activity through create, start and resume, but the React context does not
     * know of it until onHostResume.
     */
    private final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void sampleMethodFormatsItsArguments() {
        Object[] received = new Object[1];
        host.awsUtils.sampleMethod("hi", 3, args -> received[0] = args[0]);
        // The reply puts the number before the string, whatever the order of the arguments.
        assertEquals("Received numberArgument: 3 stringArgument: hi", received[0]);
    }

    /**
     * The geocoding service: Robolectric's own Geocoder shadow answers only the instance that a
     * test holds, and getAddress makes its own.
     */
    @Implements(Geocoder.class)
    public static class AddressBook {
        /**
         * Static so that the shadow instance Robolectric creates sees what the test sets; failure
         * is reset within the test, addresses is left as last set.
         */
        static List<Address> addresses;
        static IOException failure;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            if (failure != null) {
                throw failure;
            }
            // With maxResults 1 and two addresses, subList(0, 1) returns only the first; a null
            // list passes through as the no-match answer.
            return addresses == null ? null : addresses.subList(0, Math.min(maxResults, addresses.size()));
        }
    }

    /**
     * Every resolve and reject that a method makes, in order, where JavaScript would only see the first.
     */
    private static Promise recording(List<Object> outcomes) {
        // The list is shared with the caller, which checks its size and contents after the call
        // returns.
        return new Promise() {
            @Override
            public void resolve(Object value) {
                outcomes.add(value);
            }

            @Override
            public void reject(Throwable throwable) {
                outcomes.add(throwable);
            }
        };
    }

    @Test
    @Config(shadows = AddressBook.class)
    public void getAddressJoinsLinesOrFallsBackToParts() {
        // The test expects a comma after each address line, so two lines give a trailing comma,
        // and area taken from the sub-locality.
        Address lines = new Address(Locale.US);
        lines.setAddressLine(0, "12 Main St");
        lines.setAddressLine(1, "Pune");
        lines.setSubLocality("Camp");
        AddressBook.addresses = Arrays.asList(lines);
        List<Object> withLines = new ArrayList<>();
        host.awsUtils.getAddress(18.5, 73.8, recording(withLines));
        assertEquals(1, withLines.size());
        assertEquals(Map.of("address", "12 Main St,Pune,", "area", "Camp"), ((WritableMap) withLines.get(0)).toHashMap());

        // Without address lines, the expected text joins feature name, locality, admin area and
        // country with commas. An unset part between feature name and locality shows up as the
        // text null.
        Address parts = new Address(Locale.US);
        parts.setFeatureName("12");
        parts.setLocality("Pune");
        parts.setAdminArea("MH");
        parts.setCountryName("India");
        AddressBook.addresses = Arrays.asList(parts);
        JsHost.Result withParts = new JsHost.Result();
        host.awsUtils.getAddress(18.5, 73.8, withParts.promise);
        assertEquals("12,null,Pune,MH,India", ((WritableMap) withParts.value).getString("address"));

        // The geocoder answers null when it has no match or no service.
        AddressBook.addresses = null;
        // No assertion here: the call only has to finish without throwing.
        host.awsUtils.getAddress(0, -30, new JsHost.Result().promise);

        IOException unavailable = new IOException("Service not available");
        AddressBook.failure = unavailable;
        List<Object> failed = new ArrayList<>();
        // The IOException must reach reject unchanged and be the only outcome.
        host.awsUtils.getAddress(18.5, 73.8, recording(failed));
        AddressBook.failure = null;
        assertEquals(List.of(unavailable), failed);
    }

    @Test
    public void overlayPermissionIsResolvedAtOnceOrByTheSettingsResult() {
        host.context.onHostResume(activity);
        // With the permission already granted, both calls are expected to resolve true straight
        // away.
        ShadowSettings.setCanDrawOverlays(true);
        JsHost.Result granted = new JsHost.Result();
        host.awsUtils.askForDispalayOverOtherAppsPermission(granted.promise);
        assertEquals(true, granted.value);
        JsHost.Result can = new JsHost.Result();
        host.awsUtils.canDrawOverlays(can.promise);
        assertEquals(true, can.value);

        ShadowSettings.setCanDrawOverlays(false);
        JsHost.Result asked = new JsHost.Result();
        host.awsUtils.askForDispalayOverOtherAppsPermission(asked.promise);
        // The denied path starts the overlay settings screen for result, addressed to this
        // package, and leaves the promise pending.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.intent.getAction());
        assertEquals(Uri.parse("package:com.telteren.vendor"), opened.intent.getData());
        assertFalse(asked.settled);
        // The permission is granted before the result arrives, and the promise is then expected to
        // resolve true.
        ShadowSettings.setCanDrawOverlays(true);
        host.context.onActivityResult(activity, opened.requestCode, Activity.RESULT_OK, null);
        assertEquals(true, asked.value);

        ShadowSettings.setCanDrawOverlays(false);
        JsHost.Result refused = new JsHost.Result();
        host.awsUtils.askForDispalayOverOtherAppsPermission(refused.promise);
        // Reuses the first request code, so the module is expected to use the same code for every
        // request; a cancel with the permission still off must reject.
        host.context.onActivityResult(activity, opened.requestCode, Activity.RESULT_CANCELED, null);
        assertNotNull(refused.error);
    }

    @Test
    public void batteryOptimizationRequestNeedsActivityAndNoExemption() {
        JsHost.Result noActivity = new JsHost.Result();
        // onHostResume has not been called yet, so there is no current activity and the answer is
        // false.
        host.awsUtils.checkForBatteryOptimizationPermission(noActivity.promise);
        assertEquals(false, noActivity.value);

        Intent request = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:com.telteren.vendor"));
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = new ActivityInfo();
        screen.activityInfo.packageName = "com.android.settings";
        screen.activityInfo.name = "RequestIgnoreBatteryOptimizations";
        // Makes the exemption request Intent resolve to an activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(request, screen);
        ComponentName autostart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // An autostart settings activity is present as well. The test expects it to be launched
        // from the application context, while the exemption request is started from the activity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autostart);
        host.context.onHostResume(activity);
        List<Object> asked = new ArrayList<>();
        host.awsUtils.checkForBatteryOptimizationPermission(recording(asked));
        // Exactly one outcome, true, shows that the method settles once even though it opens two
        // screens.
        assertEquals(List.of(true), asked);
        assertEquals(autostart, shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());

        // Once the app is exempt, the method resolves false.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations("com.telteren.vendor", true);
        JsHost.Result exempt = new JsHost.Result();
        host.awsUtils.checkForBatteryOptimizationPermission(exempt.promise);
        assertEquals(false, exempt.value);
    }

    @Test
    public void openAppStartsMainActivityOrPostsFullScreenNotification() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without overlay permission, no activity is started; instead, notification 564 is
        // expected, with a full-screen intent that targets MainActivity.
        host.awsUtils.openApp();
        Notification trip = shadowOf(notifications).getNotification(564);
        assertEquals(MainActivity.class.getName(), shadowOf(trip.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());

        ShadowSettings.setCanDrawOverlays(true);
        // With the permission, MainActivity is started directly.
        host.awsUtils.openApp();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sendNotificationOpensTheGivenIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/trip/7"));
        host.awsUtils.sendNotification(intent);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(456);
        // filterEquals compares action, data, type, class and categories, but not extras.
        assertTrue(intent.filterEquals(shadowOf(notification.contentIntent).getSavedIntent()));
    }

    @Test
    public void openUserAppOpensInstalledAppOrItsStorePage() {
        JsHost.Result installed = new JsHost.Result();
        host.awsUtils.isAppInstalled("com.telteren.vendor", installed.promise);
        assertEquals(true, installed.value);
        // This package is installed under Robolectric, so its launch intent resolves to
        // MainActivity.
        host.awsUtils.openUserApp("com.telteren.vendor");
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        JsHost.Result unknown = new JsHost.Result();
        host.awsUtils.isAppInstalled("com.example.absent", unknown.promise);
        assertEquals(false, unknown.value);
        // For a package that is not installed, the expected fallback is the store's details page
        // for that package name.
        host.awsUtils.openUserApp("com.example.absent");
        assertEquals(Uri.parse("market://details?id=com.example.absent"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void clearFlagsClearsShowWhenLockedOnTheCurrentActivity() {
        JsHost.Result noActivity = new JsHost.Result();
        // With no current activity, the promise is expected never to settle.
        host.awsUtils.clearFlags(noActivity.promise);
        JsHost.await(() -> true);
        assertFalse(noActivity.settled);

        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        host.context.onHostResume(activity);
        JsHost.Result cleared = new JsHost.Result();
        host.awsUtils.clearFlags(cleared.promise);
        // await idles the main looper, so work the method posts there runs before the flag is
        // checked.
        assertEquals(true, cleared.await());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Test
    public void generateSHA512SignatureHashesFieldsInOrder() {
        WritableMap data = Arguments.createMap();
        data.putString("merchant_transaction_password", "secret");
        data.putString("amount", "12.50");
        data.putString("merchant_acc_no", "ACC-1");
        data.putString("transactionId", "TX-9");
        data.putString("response_type", "HASH");
        data.putString("return_url", "https://shop.example/return");
        data.putString("transaction_type", "SALE");
        data.putString("description", "Order 9");
        JsHost.Result signature = new JsHost.Result();
        // The module is expected to join the values with no separators, starting with the
        // password, then amount, account number, transaction id, response type, return URL,
        // transaction type and description. The answer is the SHA-512 digest as 128 lowercase hex
        // characters.
        host.awsUtils.generateSHA512Signature(data, signature.promise);
        // printf %s 'secret12.50ACC-1TX-9HASHhttps://shop.example/returnSALEOrder 9' | sha512sum
        assertEquals("7c90bb2388be7eedd3c1ef8de667f6c2b5638853eaeac0c6af48bb1ec58e6f544fe465a18d1b5ab6fa9442ae7af6b327dc5613701ce4763607278083ef6b9d87", signature.value);
    }
}

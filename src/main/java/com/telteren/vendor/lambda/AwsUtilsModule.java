/*
 * Exposes a React Native module named AwsUtils with three kinds of methods: map lookups delegated
 * to AwsUtils, Android permission and settings prompts, and app launching with notifications. The
 * lookup methods give AwsUtils a callback; when it fires, they read the "data" map from the Lambda
 * response and resolve the JavaScript promise with a string or WritableMap. The overlay-permission
 * flow spans two calls. askForDispalayOverOtherAppsPermission stores its promise in mPromise and
 * opens the settings screen, and the activity listener settles that promise when the screen
 * returns with the matching request code. The remaining methods work directly on the
 * ReactApplicationContext and the current activity.
 */
package com.telteren.vendor.lambda;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.telteren.vendor.MainActivity;
import com.telteren.vendor.R;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class AwsUtilsModule extends ReactContextBaseJavaModule {
    /**
     * Request code that ties the overlay settings launch to its result in mActivityEventListener.
     */
    private final int DRAW_OVER_OTHER_APP_PERMISSION_REQUEST_CODE = 1222;
    private AwsUtils awsUtils;
    private final ReactApplicationContext reactContext;
    /**
     * Promise of the pending overlay-permission request. It is written by
     * askForDispalayOverOtherAppsPermission and read by the activity listener, so a second request
     * before the first returns replaces it.
     */
    private Promise mPromise;
    @NonNull
    @Override
    public String getName() {
        // Name under which JavaScript finds this module.
        return "AwsUtils";
    }

    public AwsUtilsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        awsUtils = new AwsUtils(reactContext);
        // Instance field initializers run right after super(), so mActivityEventListener is
        // already set when it is registered here.
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    @ReactMethod
    public void showBubble() {
    }

    @ReactMethod
    public void hideBubble() {
    }

    @ReactMethod
    public void sampleMethod(String stringArgument, int numberArgument, Callback callback) {
        // Echoes both arguments in one string through the callback, e.g. ("a", 3) gives "Received
        // numberArgument: 3 stringArgument: a".
        callback.invoke("Received numberArgument: " + numberArgument + " stringArgument: " + stringArgument);
    }

    /**
     * Reverse-geocodes with the platform Geocoder. A first lookup for one result builds a full
     * address. Only if that returns null or an empty list does a second lookup for up to five
     * results resolve the first line of the first address.
     */
    @ReactMethod
    public void getAddress(double lat, double lng, Promise promise) {
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(reactContext);

        try {
            addresses = geocoder.getFromLocation(lat, lng, 1); // Here 1 represent max location result to returned
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                if (address.getSubLocality() != null) {
                    Log.e("Area", address.getSubLocality());
                } else {
                    Log.e("Area", address.toString());
                }
                StringBuilder strReturnedAddress = new StringBuilder();
                // Appends every address line from 0 to getMaxAddressLineIndex inclusive, each
                // followed by a comma, so lines "A" and "B" give "A,B,". With no lines the index
                // is -1 and the loop adds nothing.
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(address.getAddressLine(i)).append(",");
                }
                // With no address lines, the text is assembled from feature name, sub-locality,
                // locality, admin area and country. Any missing part is appended as the text
                // "null".
                if (strReturnedAddress.toString().length() == 0) {
                    strReturnedAddress.append(address.getFeatureName()).append(",")
                            .append(address.getSubLocality()).append(",")
                            .append(address.getLocality()).append(",")
                            .append(address.getAdminArea()).append(",").append(address.getCountryName());
                }
                WritableMap map = Arguments.createMap();
                map.putString("address", strReturnedAddress.toString());
                // area is null when the address has no sub-locality.
                map.putString("area", address.getSubLocality());
                promise.resolve(map);
                return;
            }
        } catch (IOException e) {
            Log.e("AmHappy", "Unable connect to Geocoder");
            e.printStackTrace();
            // An I/O failure on the first lookup rejects the promise and skips the second lookup.
            promise.reject(e);
            return;
        }
        try {
            List<Address> addresslist = geocoder.getFromLocation(lat, lng, 5); // Here 5 represent max location result to returned
            if (addresslist != null && addresslist.size() > 0) {
                promise.resolve(addresslist.get(0).getAddressLine(0));
            }
        } catch (IOException e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getDirections(Double current_lat, Double current_lng, Double dest_lat, Double dest_lng, String mode, Promise promise) {
        // Any missing coordinate resolves "[]" at once without a remote call.
        if (current_lat == null || current_lng == null || dest_lat == null || dest_lng == null) {
            promise.resolve("[]");
        } else {
            Log.d("Params", current_lat + "," + current_lng + "," + dest_lat + "," + dest_lng);
            awsUtils.requestDirectionsAWS(current_lat, current_lng, dest_lat, dest_lng, mode, new AwsUtils.onLambdaResult() {
                @Override
                public void onResult(Object result) {
                    if (result != null) {
                        // The response is read as nested maps, and the "path" value under "data"
                        // is serialized back into a JSON string for JavaScript.
                        LinkedTreeMap response = (LinkedTreeMap) result;
                        LinkedTreeMap dataMap = (LinkedTreeMap) response.get("data");
                        Log.d("Result", dataMap.toString());
                        promise.resolve(new Gson().toJson(dataMap.get("path")));
                    } else {
                        // A failed invocation also resolves "[]" rather than rejecting.
                        promise.resolve("[]");
                    }
                }
            });
        }
    }

    /**
     * No coordinate check is needed here because latitude and longitude are primitives.
     */
    @ReactMethod
    public void getPlaces(double latitude, double longitude, String category, String text, Promise promise) {
        awsUtils.requestPlacesAWS(latitude, longitude, category, text, new AwsUtils.onLambdaResult() {
            @Override
            public void onResult(Object result) {
                if (result != null) {
                    LinkedTreeMap response = (LinkedTreeMap) result;
                    LinkedTreeMap dataMap = (LinkedTreeMap) response.get("data");
                    Log.d("Result", dataMap.get("places").toString());
                    WritableMap map = Arguments.createMap();
                    // places goes to JavaScript as a JSON string and provider as its toString
                    // text.
                    map.putString("places", new Gson().toJson(dataMap.get("places")));
                    map.putString("provider", dataMap.get("provider").toString());
                    promise.resolve(map);
                } else {
                    // On failure the promise resolves the string "[]" instead of a map.
                    promise.resolve("[]");
                }
            }
        });
    }

    @ReactMethod
    public void getDistance(Double current_lat, Double current_lng, Double dest_lat, Double dest_lng, String mode, Promise promise) {
        if (current_lat == null || current_lng == null || dest_lat == null || dest_lng == null) {
            // Missing coordinates resolve an empty map, while a failed invocation below resolves
            // the string "{}".
            promise.resolve(Arguments.createMap());
        } else {
            Log.d("Params", current_lat + "," + current_lng + "," + dest_lat + "," + dest_lng);
            awsUtils.requestDistanceAWS(current_lat, current_lng, dest_lat, dest_lng, mode, new AwsUtils.onLambdaResult() {
                @Override
                public void onResult(Object result) {
                    if (result != null) {
                        LinkedTreeMap response = (LinkedTreeMap) result;
                        LinkedTreeMap dataMap = (LinkedTreeMap) response.get("data");
                        WritableMap map = Arguments.createMap();
                        // toString followed by parseDouble accepts a value that arrived either as
                        // a number or as numeric text: 1234.0 and "1234" both give 1234.0.
                        map.putDouble("estimated_distance", Double.parseDouble(dataMap.get("distance").toString()));
                        map.putDouble("estimated_time", Double.parseDouble(dataMap.get("duration").toString()));
                        promise.resolve(map);
                    } else {
                        promise.resolve("{}");
                    }
                }
            });
        }
    }

    @ReactMethod
    public void getPlaceDetail(String sessionToken, String query, String userLocation, String countryCode, Promise promise) {
        awsUtils.requestGeocodeAWS(sessionToken, query, userLocation, countryCode, new AwsUtils.onLambdaResult() {
            @Override
            public void onResult(Object result) {
                if (result != null) {
                    LinkedTreeMap response = (LinkedTreeMap) result;
                    LinkedTreeMap dataMap = (LinkedTreeMap) response.get("data");
                    WritableMap map = Arguments.createMap();
                    // Latitude and longitude are read from "data" the same way as distance and
                    // duration in getDistance.
                    map.putDouble("latitude", Double.parseDouble(dataMap.get("latitude").toString()));
                    map.putDouble("longitude", Double.parseDouble(dataMap.get("longitude").toString()));
                    promise.resolve(map);
                } else {
                    promise.resolve("{}");
                }
            }
        });
    }


    @ReactMethod
    public void getLastLatestLocation(Promise promise) {
    }

    /**
     * Settles the promise saved by askForDispalayOverOtherAppsPermission once the overlay settings
     * screen returns.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
            super.onActivityResult(activity, requestCode, resultCode, intent);
            // Only the overlay settings launch is handled. The outcome is taken from
            // Settings.canDrawOverlays, not from resultCode.
            if (requestCode == DRAW_OVER_OTHER_APP_PERMISSION_REQUEST_CODE) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(activity.getApplicationContext())) {
                        // You have permission
                        mPromise.resolve(true);
                    } else {
                        // Permission was not granted
                        mPromise.reject(new Throwable("Permission was not granted"));
                    }
                } else {
                    // You have permission on older Android versions.
                    mPromise.resolve(true);
                }
            }
        }
    };

    @ReactMethod
    public void canDrawOverlays(Promise promise) {
        // Reports the current overlay permission without prompting.
        promise.resolve(Settings.canDrawOverlays(reactContext));
    }

    @ReactMethod
    public void askForDispalayOverOtherAppsPermission(Promise promise) {
        // Stored before the check so the activity listener can settle this promise after the
        // settings screen returns.
        mPromise = promise;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(reactContext)) {
                // The package: URI opens the overlay setting for this app in particular.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + reactContext.getPackageName()));
                // The result arrives through mActivityEventListener with request code 1222.
                reactContext.startActivityForResult(intent, DRAW_OVER_OTHER_APP_PERMISSION_REQUEST_CODE, null);
            } else {
                // You have permission
                promise.resolve(true);
            }
        } else {
            // You have permission on older Android versions.
            promise.resolve(true);
        }
    }

    /**
     * Resolves true only on API 23 or later, with a current activity, when the app is not yet
     * exempt from battery optimization, after asking for the exemption. Every other path resolves
     * false, including an app that is already exempt.
     */
    @ReactMethod
    public void checkForBatteryOptimizationPermission(Promise promise) {
        if (reactContext != null) {
            if (reactContext.getCurrentActivity() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent batteryIntent = new Intent();
                    String packageName = reactContext.getPackageName();
                    PowerManager powerManager = (PowerManager) reactContext.getSystemService(Context.POWER_SERVICE);
                    if (powerManager != null) {
                        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                            batteryIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            batteryIntent.setData(Uri.parse("package:" + packageName));
                            batteryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The exemption screen starts only if some activity resolves the
                            // intent, but the device-specific screens are tried either way.
                            if (batteryIntent.resolveActivity(reactContext.getPackageManager()) != null) {
                                reactContext.getCurrentActivity()
                                        .startActivity(batteryIntent);
                            }
                            checkForBatteryOptimizationPermissionIntents();
                            promise.resolve(true);
                            return;
                        }
                    }
                }
            }
        }
        promise.resolve(false);
    }

    /**
     * Tries a fixed list of explicit components for device makers' autostart and
     * battery-management screens. It starts the first one that resolves and then stops; if none
     * resolves, nothing happens.
     */
    public void checkForBatteryOptimizationPermissionIntents() {
        Intent[] intentArray = {new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")), //MIUI
                new Intent().setComponent(new ComponentName(
                        "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")), //LeTV
                new Intent().setComponent(new ComponentName(
                        "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")),//Huawei
                new Intent().setComponent(new ComponentName(
                        "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")),//Huawei
                new Intent().setComponent(new ComponentName(
                        "com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity")),//Huawei
                new Intent().setComponent(new ComponentName(
                        "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")),//oppo
                new Intent().setComponent(new ComponentName(
                        "com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity")),//oppo
                new Intent().setComponent(new ComponentName(
                        "com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")),//oppo
                new Intent().setComponent(new ComponentName(
                        "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")),//vivo
                new Intent().setComponent(new ComponentName(
                        "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")),//vivo
                new Intent().setComponent(new ComponentName(
                        "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")),//vivo
                new Intent().setComponent(new ComponentName(
                        "com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")),//Samsung
                new Intent().setComponent(new ComponentName(
                        "com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity")),//HTC
                new Intent().setComponent(new ComponentName(
                        "com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity")),//Asus
                new Intent().setComponent(new ComponentName(
                        "com.transsion.phonemanager", "com.itel.autobootmanager.activity.AutoBootMgrActivity"))//itel etc
        };
        for (Intent intent : intentArray) {
            // resolveActivity returns null when the component is not present on this device, so
            // missing screens are skipped.
            if (reactContext.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                // FLAG_ACTIVITY_NEW_TASK is required because the start comes from a context that
                // is not an activity.
                reactContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            }
        }
    }


    /**
     * Brings MainActivity to the front while holding a partial wake lock. The lock has a 600000 ms
     * (10 minute) timeout and is released as soon as the start has been issued.
     */
    @ReactMethod
    public void openApp() {
        PowerManager mPowerManager = (PowerManager) reactContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Chat Service");
        mWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
        Intent intent = new Intent(reactContext.getApplicationContext(), MainActivity.class);
        //Making sure that Flags are for putting in Foreground
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From Android 10 a background app cannot start an activity directly unless it may draw
        // overlays. Without that permission, a full-screen notification carries the intent
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(reactContext)) {
            launchStartIntentForAndroidQAndLater(reactContext, intent);
        } else
            //Immediately Starting app as background permissions are provided
            reactContext.getApplicationContext().startActivity(intent);
        mWakeLock.release();
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void launchStartIntentForAndroidQAndLater(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The channel id is the app name plus "_trip", the same id sendNotification uses. The
            // channel is created with high importance only if it does not exist yet.
            String channelId = context.getString(R.string.app_name) + "_trip";
            if (notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
            // The full-screen PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so a
            // later call updates the same PendingIntent's extras instead of adding another.
            mBuilder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText("You have new trip request")
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setFullScreenIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT), true)
                    .setAutoCancel(true)
                    .setOngoing(false);
            // Fixed id 564 means a repeated request replaces the earlier notification.
            // sendNotification uses 456, so the two notifications can appear side by side.
            notificationManager.notify(564, mBuilder.build());
        }
    }

    /**
     * Posts a tap-to-open trip notification. With an intent, TaskStackBuilder wraps it in a
     * one-shot PendingIntent with a back stack; otherwise tapping fires an empty intent.
     */
    @SuppressWarnings("deprecation")
    public void sendNotification(Intent intent) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(reactContext);
        NotificationManager mNotificationManager = (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent resultPendingIntent;

        if (intent != null) {
            stackBuilder.addNextIntent(intent);
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        } else
            resultPendingIntent = PendingIntent.getActivity(reactContext, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = reactContext.getString(R.string.app_name) + "_trip";
        if (mNotificationManager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, reactContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(reactContext, channelId);

        mBuilder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(reactContext.getString(R.string.app_name))
                .setContentText("You have new trip request")
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .setOngoing(false);

        if (mNotificationManager != null) {
            mNotificationManager.notify(456, mBuilder.build());
        }
    }
    @ReactMethod
    public void openUserApp(String packageName) {
        Intent intent = reactContext.getPackageManager().getLaunchIntentForPackage(packageName);

        if(intent != null){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }else{
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + packageName));
        }

        reactContext.startActivity(intent);
    }

    @ReactMethod
    public void isAppInstalled(String packageName, Promise promise) {
        // Installed here means having a launch intent, so an app without a launcher activity
        // reports false.
        Intent intent = reactContext.getPackageManager().getLaunchIntentForPackage(packageName);
        if(intent == null){
            promise.resolve(false);
        }else{
            promise.resolve(true);
        }
    }

    @ReactMethod
    public void clearFlags(Promise promise) {
        if (reactContext != null) {
            if (reactContext.getCurrentActivity() != null) {
                if (!reactContext.getCurrentActivity().isFinishing()) {
                    // Window flags are changed on the UI thread, so both the clear and the resolve
                    // run there.
                    UiThreadUtil.runOnUiThread(() -> {
                        reactContext.getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                        promise.resolve(true);
                    });
                }
            }
        }
    }



    /**
     * Concatenates eight fields of data in this fixed order with no separators, hashes the bytes
     * with SHA-512, and resolves the 64-byte digest as 128 lowercase hex characters. Any check of
     * the signature depends on this same field order.
     */
    @ReactMethod
    public void generateSHA512Signature(ReadableMap data, Promise promise) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-512");
            String input = data.getString("merchant_transaction_password") + data.getString("amount") + data.getString("merchant_acc_no") + data.getString("transactionId") + data.getString("response_type") + data.getString("return_url") + data.getString("transaction_type") + data.getString("description");
            // getBytes encodes with the platform default charset.
            byte[] sha = md.digest(input.getBytes());

            StringBuilder sb = new StringBuilder();
            for (byte mByte : sha) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair.
                // Byte 0x0a gives 10+256=266, "10a", then "0a"; byte -1 gives 255+256=511, "1ff",
                // then "ff".
                sb.append(Integer.toString((mByte & 0xff) + 0x100, 16).substring(1));
            }
            promise.resolve(sb.toString());

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // An unavailable algorithm resolves an empty string rather than rejecting.
            promise.resolve("");
        }
    }
}

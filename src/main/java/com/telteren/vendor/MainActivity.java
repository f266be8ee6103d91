package com.telteren.vendor;

import com.facebook.react.ReactActivity;

/**
 * The app's launcher activity, which hosts the JavaScript app.
 */
public class MainActivity extends ReactActivity {
}

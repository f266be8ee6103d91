package com.facebook.react;

import android.app.Activity;

/**
 * Stand-in for React Native's activity that hosts the JavaScript app's views. No JavaScript
 * runtime exists here, so it is a plain Activity.
 */
public class ReactActivity extends Activity {
}

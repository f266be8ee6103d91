package com.facebook.react;

import android.app.Service;

/**
 * Stand-in for React Native's service that can run JavaScript tasks while the app is in the
 * background. No JavaScript runtime exists here, so it is a plain Service.
 */
public abstract class HeadlessJsTaskService extends Service {
}

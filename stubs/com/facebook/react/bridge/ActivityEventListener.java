package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for React Native's listener of the results that activities hand back.
 */
public interface ActivityEventListener {
    /**
     * React Native's listener also has onNewIntent, which this one lacks, so only activity results
     * reach it.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}

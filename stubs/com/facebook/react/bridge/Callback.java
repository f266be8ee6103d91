package com.facebook.react.bridge;

/**
 * Stand-in for React Native's callback: a JavaScript function that native code calls once.
 */
public interface Callback {
    void invoke(Object... args);
}

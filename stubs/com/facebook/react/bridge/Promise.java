package com.facebook.react.bridge;

/**
 * Stand-in for React Native's promise handed to a module method by JavaScript.
 */
public interface Promise {
    void resolve(Object value);

    /**
     * React Native's Promise can also reject with a code and a message; this one takes only a
     * Throwable.
     */
    void reject(Throwable throwable);
}

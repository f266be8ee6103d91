package com.facebook.react.bridge;

/**
 * Stand-in for React Native's promise, made by the JavaScript host with a callback for each
 * outcome. Like a JavaScript promise it settles once: the first resolve or reject counts.
 */
public class PromiseImpl implements Promise {
    private Callback resolve;
    private Callback reject;

    public PromiseImpl(Callback resolve, Callback reject) {
        this.resolve = resolve;
        this.reject = reject;
    }

    @Override
    public synchronized void resolve(Object value) {
        if (resolve != null) {
            resolve.invoke(value);
        }
        resolve = null;
        reject = null;
    }

    @Override
    public synchronized void reject(Throwable throwable) {
        if (reject != null) {
            // The raw Throwable goes to the callback, whereas React Native's PromiseImpl hands it
            // a map of code, message and stack instead.
            reject.invoke(throwable);
        }
        resolve = null;
        reject = null;
    }
}

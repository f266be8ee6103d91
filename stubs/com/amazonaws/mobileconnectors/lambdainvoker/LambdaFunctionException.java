package com.amazonaws.mobileconnectors.lambdainvoker;

/**
 * Stand-in for aws-android-sdk-lambda's exception for an error that the invoked function reports.
 */
public class LambdaFunctionException extends RuntimeException {
    /**
     * Keeps only a message, whereas the SDK's exception also carries the error details the
     * function returned.
     */
    public LambdaFunctionException(String message) {
        super(message);
    }
}

package com.amazonaws.mobileconnectors.lambdainvoker;

import android.content.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.google.gson.Gson;

import java.lang.reflect.Proxy;

import server.LambdaFunctions;

/**
 * Stand-in for aws-android-sdk-lambda's factory (no version of it is served). Its proxies invoke
 * the in-process replacement of the app's Lambda functions in stubs/server instead of AWS, so the
 * region and credentials are kept but never used: the Cognito sign-in service can't be had.
 * Payloads and replies are JSON made and read with Gson, as over the wire.
 */
public class LambdaInvokerFactory {
    private final Gson gson = new Gson();

    private LambdaInvokerFactory() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public <T> T build(Class<T> interfaceClass) {
        return interfaceClass.cast(Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class<?>[]{interfaceClass},
                (proxy, method, args) -> {
                    String reply;
                    try {
                        // Every interface method is sent under its own name. The SDK's handler
                        // instead refuses a method without @LambdaFunction and takes the function
                        // name from that annotation when the annotation gives one.
                        reply = LambdaFunctions.invoke(method.getName(), gson.toJson(args[0]));
                    } catch (IllegalArgumentException e) {
                        throw new LambdaFunctionException(e.getMessage());
                    }
                    return gson.fromJson(reply, method.getGenericReturnType());
                }));
    }

    /**
     * Takes the settings of the real builder; the stand-in invokes no AWS service, so it needs none.
     */
    public static class Builder {
        public Builder context(Context context) {
            return this;
        }

        public Builder region(Regions region) {
            return this;
        }

        public Builder credentialsProvider(AWSCredentialsProvider credentialsProvider) {
            return this;
        }

        public LambdaInvokerFactory build() {
            return new LambdaInvokerFactory();
        }
    }
}

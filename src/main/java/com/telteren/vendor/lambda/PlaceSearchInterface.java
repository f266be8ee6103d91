/*
 * No function name is given, so each annotated method invokes the Lambda function of the same
 * name. Renaming a method changes which function is called, and responses come back as untyped
 * Objects.
 */
package com.telteren.vendor.lambda;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunction;

/**
 * The Lambda functions that AwsUtils invokes. Each method sends its detail object as the
 * function's JSON payload and returns the deserialized response.
 */
public interface PlaceSearchInterface {
    @LambdaFunction
    Object PlaceApi(PlaceDetail placeDetail);

    @LambdaFunction
    Object DirectionApi(DirectionDetail directionDetail);

    @LambdaFunction
    Object DistanceApi(DirectionDetail directionDetail);

    @LambdaFunction
    Object GeocodeApi(GeocodeDetail geocodeDetail);
}

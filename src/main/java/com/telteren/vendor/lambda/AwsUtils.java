/*
 * Runs four remote lookups (directions, places, distance and geocoding) by invoking AWS Lambda
 * functions through a proxy built from PlaceSearchInterface, using Cognito credentials in the US
 * West 2 region. Each public request method packs its arguments into a parameter object, cancels
 * the previous task of the same kind, and starts an AsyncTask. The task's background step calls
 * the proxy, and its completion step hands the result to an onLambdaResult callback. Any exception
 * during the call is logged and becomes a null result, so the callback receives either the proxy's
 * return value or null. The proxy is built once in the constructor and shared by every request.
 */
package com.telteren.vendor.lambda;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunctionException;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory;
import com.amazonaws.regions.Regions;
import com.google.gson.Gson;

public class AwsUtils {
    private Context context;
    private PlaceSearchInterface placeSearchInterface;
    /**
     * Holds the latest task of each kind so a new request can cancel the one still running.
     * Directions and distance keep separate fields, so those two never cancel each other.
     */
    private AsyncTask<PlaceDetail, Void, Object> asyncTaskForPlaces;
    private AsyncTask<DirectionDetail, Void, Object> asyncTaskForDirection, asyncTaskForDistance;
    private AsyncTask<GeocodeDetail, Void, Object> asyncTaskForGeocodeDetail;

    /**
     * Builds the Lambda proxy up front; every request method relies on placeSearchInterface being
     * set here.
     */
    public AwsUtils(Context context) {
        this.context = context;
        LambdaInvokerFactory factory = getLambdaInvokerFactory();
        placeSearchInterface = factory.build(PlaceSearchInterface.class);
    }

    private LambdaInvokerFactory getLambdaInvokerFactory() {
        // The Cognito provider caches the identity and temporary credentials for this context, and
        // the factory is configured with the same region as the provider.
        CognitoCachingCredentialsProvider cognitoProvider = new CognitoCachingCredentialsProvider(context, "YOUR_COGNITO_IDENTITY_POOL_ID", Regions.US_WEST_2);
        return LambdaInvokerFactory.builder()
                .context(context)
                .region(Regions.US_WEST_2)
                .credentialsProvider(cognitoProvider)
                .build();
    }

    /**
     * Receives the outcome on the main thread: the proxy's return value, or null when the
     * invocation threw.
     */
    public interface onLambdaResult {
        void onResult(Object result);
    }

    public void requestDirectionsAWS(Double current_lat, Double current_lng, Double dest_lat, Double dest_lng, String travelMode, onLambdaResult onLambdaResult) {
        if (asyncTaskForDirection != null) {
            // cancel(true) may interrupt the running call. A cancelled AsyncTask runs onCancelled
            // instead of onPostExecute, so only the newest directions request reaches its
            // callback.
            asyncTaskForDirection.cancel(true);
        }
        // Coordinates are sent as strings via String.valueOf, so 52.37 becomes "52.37". A null
        // Double would become the text "null", which the React module avoids by checking for nulls
        // before calling.
        DirectionDetail params = new DirectionDetail(String.valueOf(current_lat), String.valueOf(current_lng), String.valueOf(dest_lat), String.valueOf(dest_lng), travelMode);
        asyncTaskForDirection = new AsyncTask<DirectionDetail, Void, Object>() {
            @Override
            protected Object doInBackground(DirectionDetail... params) {
                // Stays null if either catch runs, which is how a failure reaches the callback.
                Object result = null;
                try {
                    result = placeSearchInterface.DirectionApi(params[0]);

                } catch (LambdaFunctionException lfe) {
                    lfe.printStackTrace();
                    Log.e("Failed to invoke echo", "");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Failed to invoke echo", "");
                }
                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result != null) {
                    Log.d("Result", result.toString());
                }
                onLambdaResult.onResult(result);
            }
        }.execute(params);
    }

    public void requestPlacesAWS(double latitude, double longitude, String category, String text, onLambdaResult onLambdaResult) {
        if (asyncTaskForPlaces != null) {
            asyncTaskForPlaces.cancel(true);
        }
        // Latitude and longitude are primitives here, so they cannot be null before
        // String.valueOf.
        PlaceDetail params = new PlaceDetail(String.valueOf(latitude), String.valueOf(longitude), category, text);
        // Logs the outgoing request as JSON serialized by Gson before the task starts.
        Log.d("Params", new Gson().toJson(params));
        asyncTaskForPlaces = new AsyncTask<PlaceDetail, Void, Object>() {
            @Override
            protected Object doInBackground(PlaceDetail... params) {
                Object result = null;
                try {
                    result = placeSearchInterface.PlaceApi(params[0]);

                } catch (LambdaFunctionException lfe) {
                    lfe.printStackTrace();
                    Log.e("Failed to invoke echo", "");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Failed to invoke echo", "");
                }
                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result != null) {
                    Log.d("Result", result.toString());
                }
                onLambdaResult.onResult(result);
            }
        }.execute(params);
    }

    public void requestDistanceAWS(Double current_lat, Double current_lng, Double dest_lat, Double dest_lng, String travelMode, onLambdaResult onLambdaResult) {
        if (asyncTaskForDistance != null) {
            asyncTaskForDistance.cancel(true);
        }
        DirectionDetail params = new DirectionDetail(String.valueOf(current_lat), String.valueOf(current_lng), String.valueOf(dest_lat), String.valueOf(dest_lng), travelMode);
        // Same flow as requestDirectionsAWS with the same parameter type, but it calls DistanceApi
        // and tracks its own task field.
        asyncTaskForDistance = new AsyncTask<DirectionDetail, Void, Object>() {
            @Override
            protected Object doInBackground(DirectionDetail... params) {
                Object result = null;
                try {
                    result = placeSearchInterface.DistanceApi(params[0]);

                } catch (LambdaFunctionException lfe) {
                    lfe.printStackTrace();
                    Log.e("Failed to invoke echo", "");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Failed to invoke echo", "");
                }
                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result != null) {
                    Log.d("Result", result.toString());
                }
                onLambdaResult.onResult(result);
            }
        }.execute(params);
    }

    public void requestGeocodeAWS(String sessionToken, String query, String userLocation, String countryCode, onLambdaResult onLambdaResult) {
        if (asyncTaskForGeocodeDetail != null) {
            asyncTaskForGeocodeDetail.cancel(true);
        }
        // countryCode is passed before userLocation, the reverse of this method's parameter order.
        GeocodeDetail params = new GeocodeDetail(sessionToken, query, countryCode, userLocation);
        asyncTaskForGeocodeDetail = new AsyncTask<GeocodeDetail, Void, Object>() {
            @Override
            protected Object doInBackground(GeocodeDetail... params) {
                Object result = null;
                try {
                    result = placeSearchInterface.GeocodeApi(params[0]);

                } catch (LambdaFunctionException lfe) {
                    lfe.printStackTrace();
                    Log.e("Failed to invoke echo", "");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Failed to invoke echo", "");
                }
                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result != null) {
                    Log.d("Result", result.toString());
                }
                onLambdaResult.onResult(result);
            }
        }.execute(params);
    }

}

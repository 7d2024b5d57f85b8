package com.nordanix.plugins.ainapppurchase.tstore;

import android.os.Bundle;

import com.nordanix.plugins.ainapppurchase.util.RequestContext;
import com.nordanix.plugins.ainapppurchase.util.RequestFailedException;

import java.util.List;
import java.util.Locale;

/**
 * Utilities for dealing with requests.
 */
class RequestUtils {

    /**
     * Builds a JSON string for sending over the wire. Some requests
     * do not specify an action, so use this method to build those
     * requests.
     *
     * @param appKey the appKey associated with the application
     * @param method the JSON request method
     * @param products the product IDs (the format must conform to
     *                 server expectations)
     * @return the JSON request string
     */
    public static String buildRequest(String appKey, String method, List<String> products) {
        JSONRequestBuilder rb = new JSONRequestBuilder();
        rb.setMethod(method);
        rb.setAppId(appKey);
        rb.setProducts(products);
        // Returns null when JSON building fails; a null method or appKey throws
        // IllegalStateException.
        return rb.build();
    }

    /**
     * Builds a JSON string with action for sending over the wire. Use
     * this method when making requests that need to specify the
     * action. @see buildRequest that does not specify an action.
     *
     * @param appKey     the appKey associated with the application
     * @param method     the JSON request method
     * @param action     the request action
     * @param operations the product IDs (the format must conform to
     *                   server expectations)
     * @return the JSON request string
     */
    public static String buildRequest(String appKey, String method, String action,
                                      List<String> operations) {
        JSONRequestBuilder rb = new JSONRequestBuilder();
        rb.setMethod(method);
        rb.setAppId(appKey);
        // A null action is allowed and leaves out the "action" key, which makes this the same as
        // the overload without an action.
        rb.setAction(action);
        // These operations go into the "product_id" array, the same as products in the other
        // overload.
        rb.setProducts(operations);
        return rb.build();
    }

    /**
     * Checks the Bundle result returned when a request is submitted.
     *
     * @param requestResult the Bundle result returned when the request
     *                      was submitted.
     * @throws RequestFailedException if the result code is not zero
     */
    public static void checkRequest(Bundle requestResult) throws RequestFailedException {
        // Only the code and message from RequestResult are used; zero means the submission was
        // accepted.
        final RequestResult rr = new RequestResult(requestResult);
        if (rr.getCode() != 0) {
            // The code is formatted with an English locale, so the message stays the same on every
            // device.
            final String m = String.format(Locale.ENGLISH, "Client error '%d'", rr.getCode());
            // The context holds only the error code and message; the caller adds the request JSON
            // and type.
            RequestContext context = new RequestContext()
                    .setErrorCode(Integer.toString(rr.getCode()))
                    .setResponse(rr.getMessage());
            throw new RequestFailedException(m).setContext(context);
        }
    }
}

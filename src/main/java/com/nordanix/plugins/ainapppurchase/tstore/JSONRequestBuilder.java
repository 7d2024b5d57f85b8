/*
 * Turns a method name, app id, optional action and optional product list into a request string
 * shaped as {"method":…,"param":{"appid":…,"action":…,"product_id":[…]}}. Callers set the
 * properties and then call build. A missing method or app id throws, while a JSON writing failure
 * is logged and returns null.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Builds the JSON string that is sent with a request.
 */
final class JSONRequestBuilder {

    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    private String mMethod;
    private String mAppId;
    private String mAction;
    private List<String> mProducts;

    /**
     * Builds the JSON request string.
     *
     * @return a JSON string, or <code>null</code> if building failed
     * @throws IllegalStateException if a required property has not
     *                               been set.
     */
    public String build() throws IllegalStateException {
        String s = null;
        validate();

        try {
            JSONStringer stringer = new JSONStringer().object().
                    key("method").value(mMethod).
                        key("param").object().
                            key("appid").value(mAppId);

            // An unset action leaves the "action" key out of the request instead of writing it as
            // null.
            if (mAction != null) {
                stringer.key("action").value(mAction);
            }

            // A null list leaves out "product_id"; an empty list writes "product_id":[].
            if (mProducts != null) {
                stringer.key("product_id").array();
                for (String product : mProducts) {
                    stringer.value(product);
                }
                stringer.endArray(); // product_id

            }

            // Closes "param" first and then the outer request object, matching the two object()
            // calls opened above.
            stringer.endObject().endObject(); // param, request

            // Build the final string
            s = stringer.toString();
        }
        catch (JSONException e) {
            // The error is logged here rather than rethrown, so callers must be ready for a null
            // result.
            mLog.error("Failed to build JSON", e);
        }

        return s;
    }

    public String getMethod() {
        return mMethod;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAction() {
        return mAction;
    }

    public List<String> getProducts() {
        return mProducts;
    }

    public void setMethod(String method) {
        mMethod = method;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public void setAction(String action) {
        mAction = action;
    }

    public void setProducts(List<String> products) {
        mProducts = products;
    }

    /**
     * Runs before any JSON is written, so a missing required value fails before any string is
     * built.
     */
    private void validate() throws IllegalStateException {
        if (mMethod == null) {
            throw new IllegalStateException("method == null");
        }
        if (mAppId == null) {
            throw new IllegalStateException("appId == null");
        }
    }
}

package com.nordanix.plugins.ainapppurchase.tstore;

import android.os.Bundle;

import com.nordanix.plugins.ainapppurchase.util.RequestContext;
import com.nordanix.plugins.ainapppurchase.util.RequestFailedException;
import com.nordanix.plugins.ainapppurchase.util.ResultHandler;
import com.google.common.base.Preconditions;
import com.skplanet.dodo.IapPlugin;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * A class that wraps an asynchronous request (that does not block the
 * caller thread). The class iterates over a list collection and makes
 * multiple async requests, notifying the caller of the results. When
 * the last request is done, the original caller is notified that the
 * requests are done.
 *
 * <p>Only one such requests should be issued at a time.</p>
 */
class RequestTask implements Runnable, ResultHandler<JSONResponse> {

    public interface Requester {
        String buildRequest(List<String> products);
        Bundle sendRequest(String request, IapPlugin.RequestCallback callback);
    }

    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    private final Requester mRequester;
    private final ResultHandler<JSONResponse> mHandler;
    private final String mRequestName;
    private final IAPCallback mCallback;
    /**
     * Each entry is one group sent as a single request; groups are sent in the order they were
     * added.
     */
    private final List<List<String>> mProducts;

    /**
     * Only advances, so a task runs through its groups once; calling run() again after completion
     * only reports onDone.
     */
    private int mIndex;

    /**
     * Constructor. <em>No requests are issued until the
     * {@link #run()} method is invoked.</em>
     *
     * @param requester the class that builds the actual request and
     *                  sends it
     * @param handler the handler of the response result
     * @param requestName a name identifying the request. Useful for
     *                    debugging purposes and for identifying
     *                    request in an iteration.
     */
    public RequestTask(Requester requester, ResultHandler<JSONResponse> handler,
                       String requestName) {
        Preconditions.checkNotNull(requester, "requester == null");
        Preconditions.checkNotNull(handler, "handler == null");
        Preconditions.checkNotNull(requestName, "requestName == null");

        mProducts = new ArrayList<>();
        mRequester = requester;
        mHandler = handler;
        mRequestName = requestName;
        // The callback reports to this task, not to the caller, so a successful response leads to
        // onDone() and then the next group.
        mCallback = new IAPCallback(this);
    }

    /**
     * Adds one or more product IDs to a list of product IDs that
     * are being checked by this task.
     *
     * @param products the product IDs
     */
    public void addProducts(List<String> products) {
        mProducts.add(products);
    }

    /**
     * From Runnable interface.
     */
    @Override
    public void run() {
        makeRequest();
    }

    /**
     * Kicks off a request for the next group of products.
     */
    private void makeRequest() {
        // With no groups added, run() reports onDone right away without sending anything.
        if (mIndex >= mProducts.size()) {
            mHandler.onDone(); // all requests are done

        } else {
            // Create a request
            final List<String> pp = mProducts.get(mIndex);
            // Advanced before sending, so a callback that arrives synchronously and re-enters
            // makeRequest moves on to the next group.
            ++mIndex;
            final String json = mRequester.buildRequest(pp);
            mLog.debug("{}, request:\n{}", mRequestName, json);

            final RequestContext context;
            context = new RequestContext().setRequestType(mRequestName)
                    .setRequest(json);
            // Each request gets a new context, so details from the previous group do not leak into
            // this one.
            mCallback.setContext(context);

            // Submit the request and check the result
            final Bundle res = mRequester.sendRequest(json, mCallback);
            try {
                RequestUtils.checkRequest(res);
            } catch (RequestFailedException ex) {
                // checkRequest builds a context without request details, so the JSON and request
                // name are added here.
                ex.getContext().setRequest(json).setRequestType(mRequestName);
                mHandler.onError(ex);
            }
        }
    }

    /**
     * From ResultHandler<JSONResponse> interface.
     */
    @Override
    public void onResult(JSONResponse result) {
        mHandler.onResult(result);
    }

    /**
     * From ResultHandler<JSONResponse> interface.
     */
    @Override
    public void onError(Throwable throwable) {
        mHandler.onError(throwable);
    }

    /**
     * We are notified that the previous request finished. Start
     * a new one.
     *
     * From ResultHandler<JSONResponse> interface.
     */
    @Override
    public void onDone() {
        // Called once per successful response; after the last group this forwards onDone to the
        // caller.
        makeRequest();
    }
}

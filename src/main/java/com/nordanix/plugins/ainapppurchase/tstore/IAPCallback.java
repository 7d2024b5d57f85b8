package com.nordanix.plugins.ainapppurchase.tstore;

import com.nordanix.plugins.ainapppurchase.util.RequestContext;
import com.nordanix.plugins.ainapppurchase.util.RequestFailedException;
import com.nordanix.plugins.ainapppurchase.util.ResultHandler;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.util.Locale;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Implementation of the {@link IapPlugin.RequestCallback} interface.
 */
class IAPCallback implements IapPlugin.RequestCallback {

    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    private final ResultHandler<JSONResponse> mHandler;
    /**
     * Replaced before each request by RequestTask, so an error or response is reported with the
     * context of the request that produced it.
     */
    private RequestContext mContext;

    /**
     * Creates a new callback instance that passes "interpreted" results
     * to a {@link ResultHandler} object.
     *
     * @param handler the handler that receives the results.
     */
    public IAPCallback(ResultHandler<JSONResponse> handler) {
        mHandler = handler;
        // Starts with an empty context so context() never returns null, even before setContext is
        // called.
        mContext = new RequestContext();
    }

    /**
     * Gets the context object.
     *
     * @see #setContext(RequestContext)
     *
     * @return a valid object (never <code>null</code>)
     */
    public RequestContext context() {
        return mContext;
    }

    /**
     * Sets the context object. The context object stores information
     * about the request. It can also be passed to result objects.
     *
     * @param context the new context object
     * @throws IllegalArgumentException if <code>context == null</code>
     */
    public void setContext(RequestContext context) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        mContext = context;
    }

    /**
     * From IapPlugin.RequestCallback interface.
     */
    @Override
    public void onError(String requestId, String errCode, String errMsg) {
        mLog.entry(requestId, errCode, errMsg);
        final String m = String.format(Locale.ENGLISH, "Server error: %s", errCode);
        // The request ID and server error code are stored on the shared context so the handler can
        // see them through the exception.
        context().setRequestId(requestId).setErrorCode(errCode).setResponse(errMsg);
        final Exception e = new RequestFailedException(m).setContext(mContext);
        // Errors end the request here; onDone is not called, so a RequestTask stops iterating
        // after the first failure.
        mHandler.onError(e);
    }

    /**
     * From IapPlugin.RequestCallback interface.
     */
    @Override
    public void onResponse(IapResponse response) {
        final String content = response.getContentToString();
        mLog.entry(content);
        // The raw content is recorded before parsing, so parse and validation failures still carry
        // the server text.
        context().setResponse(response.getContentToString());

        if (content == null) {
            mHandler.onError(new RequestFailedException("No content").setContext(context()));
        } else {
            final JSONResponse r;
            try {
                final Gson gson = new Gson();
                // Gson returns null for empty or blank input, which is reported as a parse failure.
                r = gson.fromJson(content, JSONResponse.class);
                if (r == null) {
                    throw new JsonSyntaxException("Empty response");
                }
                r.validate();
            } catch (JsonSyntaxException e) {
                final String m = "Failed to parse JSON response";
                final Exception e2 = new RequestFailedException(m, e).setContext(context());
                mHandler.onError(e2);
                return;
            } catch (JSONResponse.InvalidDataException e) {
                final String m = "Invalid server response";
                final Exception e2 = new RequestFailedException(m, e).setContext(context());
                mHandler.onError(e2);
                return;
            }

            // Any nonzero result code counts as a server failure, even when the JSON parsed and
            // validated; the numeric code is stored as a string.
            if (r.getResult().getCode() != 0) {
                final String m = String.format("Server error: %s", r.getResult().getMessage());
                final String code = Integer.toString(r.getResult().getCode());
                context().setErrorCode(code);
                final Exception e = new RequestFailedException(m).setContext(context());
                mHandler.onError(e);

            } else {
                // onResult must come before onDone, because in RequestTask onDone immediately
                // starts the next request.
                mHandler.onResult(r);
                mHandler.onDone();
            }
        }
    }
}

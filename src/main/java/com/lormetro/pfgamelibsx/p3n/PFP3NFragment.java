/*
 * Shows an HTML page in a WebView inside a FrameLayout. A banner request type gives a short strip
 * at the bottom of the screen; any other type fills the screen height. HTML and base URL can
 * arrive before the view exists and are then loaded in onCreateView, or afterwards through
 * loadHTMLAndBaseURL. Link navigations whose URL contains close, click or moregames are caught and
 * forwarded to the action listener. The request type, margins and listener must be set before the
 * view is created or a link is followed.
 */
package com.lormetro.pfgamelibsx.p3n;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class PFP3NFragment extends Fragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Layout reads mRequestType and the banner margins, so setRequestType and setBannerAdMargins
     * must be called before the view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(LOG_TAG, "PFP3NFragment::onCreateView called");

        super.onCreateView(inflater, container, savedInstanceState);

        Log.d(LOG_TAG, "PFP3NFragment::requestType = " + mRequestType);

        WindowManager wm = (WindowManager) inflater.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display == null)
        {
            Log.e(LOG_TAG, "Could not determine screen width because the Display is null");
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        int screenWidthPx = displayMetrics.widthPixels;
        int screenHeightPx = displayMetrics.heightPixels;

        int widthDpi = screenWidthPx / displayMetrics.densityDpi;
        int heightDpi = screenHeightPx / displayMetrics.densityDpi;

        // The banner height is 72 density-independent pixels, so at density 3.0 it is 216 px; a
        // null request type keeps this banner height.
        int viewHeight = (int)(ANNOUNCEMENT_SLOT_VIEW_HEIGHT * displayMetrics.density);

        if (mRequestType != null && mRequestType.compareTo("banner") != 0 && mRequestType.compareTo("bannerNoBtn") != 0)
        {
            viewHeight = screenHeightPx;
        }

        FrameLayout layout = new FrameLayout(inflater.getContext());
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, viewHeight);

        Log.d(LOG_TAG, "density :" + displayMetrics.density);
        Log.d(LOG_TAG, "density dpi :" + displayMetrics.densityDpi);
        Log.d(LOG_TAG, "width pix :" + displayMetrics.widthPixels);
        Log.d(LOG_TAG, "xdpi :" + displayMetrics.xdpi);
        Log.d(LOG_TAG, "ydpi :" + displayMetrics.ydpi);

        Log.d(LOG_TAG, "PFP3NFragment::viewHeight = " + viewHeight);
        Log.d(LOG_TAG, "PFP3NFragment::screenWidthPx = " + screenWidthPx);
        Log.d(LOG_TAG, "PFP3NFragment::screenHeightPx = " + screenHeightPx);

        // banner request types sit at the bottom of the screen
        // all other request types fill the whole screen height
        int marginTop = screenHeightPx - viewHeight + mBannerAdTopMargin;
        // With a 1920 px screen and a 216 px banner, marginTop is 1704 plus the top margin; for
        // full-height types viewHeight equals the screen height, so marginTop is just the top
        // margin.
        frameLayoutParams.setMargins(mBannerAdLeftMargin, marginTop, mBannerAdRightMargin, mBannerAdBottomMargin);
        layout.setLayoutParams(frameLayoutParams);

        // make a web view and add it to the root layout
        mWebView = new WebView(inflater.getContext());
        LinearLayout.LayoutParams webviewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mWebView.setLayoutParams(webviewParams);

        ViewGroup.LayoutParams wvParams = mWebView.getLayoutParams();
        // Only the height is forced to viewHeight; the width stays wrap-content.
        wvParams.height = viewHeight;

        // override the url loading (for our button clicks)
        mWebView.setWebViewClient
        (
                new WebViewClient()
                {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        // Returning true stops the web view from loading the URL itself. Tests run
                        // in order on plain substrings, so a URL containing both "close" and
                        // "click" counts as a close. A matched close or more-games link is
                        // consumed even when no listener is set.
                        boolean overrideLoading = true;

                        if (url.contains("close"))
                        {
                            if (mActionListener != null)
                            {
                                Log.d(LOG_TAG, "Close Requested");
                                mActionListener.onCloseRequested();
                            }
                        }
                        else if (url.contains("click"))
                        {
                            Uri uri = Uri.parse(url);
                            Log.d(LOG_TAG, "device os: " + uri.getQueryParameter("device_os"));
                            // Clicks whose device_os query parameter is "amazon" are left for the
                            // web view to load normally.
                            if("amazon".equals(uri.getQueryParameter("device_os"))){
                                overrideLoading = false;
                            } else {
                                if (mActionListener != null)
                                {
                                    Log.d(LOG_TAG, "Click url: " + url);
                                    // The whole click URL goes to the listener as the namespace
                                    // argument, with store code "play".
                                    mActionListener.onAppDetailRequested(url, "play");
                                }
                            }
                        }
                        else if (url.contains("moregames"))
                        {
                            if (mActionListener != null)
                            {
                                Log.d(LOG_TAG, "More Games button: ");
                                mActionListener.onMoreGamesButtonPressed();
                            }
                        }
                        else
                        {
                            overrideLoading = false;
                        }
                        return overrideLoading;
                    }
                }
        );

        layout.addView(mWebView);

        // HTML is loaded here only if both the HTML and the base URL were set, and non-empty,
        // before the view was created.
        if (mWebView != null && mHTMLToDisplay != null && !mHTMLToDisplay.isEmpty() && mBaseURL != null && !mBaseURL.isEmpty())
        {
            mWebView.loadDataWithBaseURL(mBaseURL, mHTMLToDisplay, "text/html", null, null);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            {
                // On Honeycomb and newer the background is black with alpha 1 out of 255, almost
                // fully see-through; older versions use fully transparent.
                mWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
            }
            else
            {
                mWebView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        else
        {
            if (mWebView == null)
            {
                Log.d(LOG_TAG, "Could not load html because web view is null, will be loaded in loadHTMLAndBaseURL");
            }
            else
            {
                Log.d(LOG_TAG, "Could not load html as is not valid, will be loaded in loadHTMLAndBaseURL. mHTMLToDisplay: " + mHTMLToDisplay + ", mBaseURL: " + mBaseURL);
            }
            // Partial data is dropped, so a later loadHTMLAndBaseURL call must supply both values
            // together.
            mHTMLToDisplay = null;
            mBaseURL = null;
        }

        return layout;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Depends on onCreateView having already created the web view.
        mWebView.requestFocus();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    public void setActionListener(P3NActionListener listener)
    {
        mActionListener = listener;
    }

    /**
     * Keeps the values even while the web view does not exist yet, but onCreateView uses them only
     * when both are non-empty.
     */
    public void loadHTMLAndBaseURL(String html, String baseUrl)
    {
        mBaseURL = baseUrl;
        mHTMLToDisplay = html;

        Log.d(LOG_TAG, "Setting HTML string and base url from native call");

        if (mWebView == null)
        {
            Log.d(LOG_TAG, "Could not load html because the web view is null");
        }
        else
        {
            mWebView.loadDataWithBaseURL(mBaseURL, mHTMLToDisplay, "text/html", null, null);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            {
                mWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
            }
            else
            {
                mWebView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    public void clearHTML()
    {
        Log.d(LOG_TAG, "Clearing mBaseURL, mHTMLToDisplay, and unloading mWebView");

        mBaseURL = null;
        mHTMLToDisplay = null;

        if (mWebView != null)
        {
            // Loading about:blank unloads the current page and keeps the same web view for reuse.
            mWebView.loadUrl("about:blank");
        }
    }

    public void setRequestType(String requestType)
    {
        mRequestType = requestType;
    }

    public void setBannerAdMargins(int leftMargin, int topMargin, int rightMargin, int bottomMargin)
    {
        mBannerAdLeftMargin = leftMargin;
        mBannerAdTopMargin = topMargin;
        mBannerAdRightMargin = rightMargin;
        mBannerAdBottomMargin = bottomMargin;
    }

    /**
     * Callbacks for the three kinds of caught links; each is invoked from the web view client on
     * the thread that delivers shouldOverrideUrlLoading.
     */
    public interface P3NActionListener
    {
        void onCloseRequested();
        void onAppDetailRequested(String appNamespace, String storeCode);
        void onMoreGamesButtonPressed();
    }

    private P3NActionListener mActionListener = null;
    private String mHTMLToDisplay = null;
    private String mBaseURL = null;
    private String mRequestType = null;
    private int mBannerAdLeftMargin = 0;
    private int mBannerAdTopMargin = 0;
    private int mBannerAdRightMargin = 0;
    private int mBannerAdBottomMargin = 0;
    private WebView mWebView;

    private static final String LOG_TAG = "PFP3NFragment";
    /**
     * In density-independent pixels; onCreateView scales it by the display density.
     */
    private static final int ANNOUNCEMENT_SLOT_VIEW_HEIGHT = 72;
    private static final double MINIMUM_TABLET_SCREEN_SIZE = 6.0;
}

/*
 * Bridges native game code to an Android web-view overlay and to device queries through one shared
 * singleton. The static entry points forward to that instance. Show and remove requests flip a
 * presented flag under the instance lock, then post the real fragment work to a main-thread
 * handler, so calls from any thread reach the UI in order. The fragment controller and request
 * controller must be set before presenting or closing; otherwise those paths only log. Close,
 * click and more-games events return through the listener methods, which dismiss the overlay,
 * report a metric, request a follow-up ad or resolve a store link on a background task.
 */
package com.lormetro.pfgamelibsx.p3n;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.lormetro.pfgamelibsx.PFNativeActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.cocos2dx.lib.Cocos2dxHelper;

public class PFP3NController implements PFP3NView.P3NActionListener
{
    /**
     * Only the latest request type is kept, and it later decides which banner, if any, is
     * requested after a close.
     */
    public static void presentWebView(String P3NRequestType, int bannerAdLeftMargin, int bannerAdTopMargin, int bannerAdRightMargin, int bannerAdBottomMargin)
    {
        Log.e(LOG_TAG, "presentWebView - P3NRequestType: " + P3NRequestType);
        PFP3NController.getInstance().showP3NFragment(P3NRequestType, bannerAdLeftMargin, bannerAdTopMargin, bannerAdRightMargin, bannerAdBottomMargin);
    }

    /**
     * Has no effect when nothing is presented, so repeated dismiss calls post nothing.
     */
    public static void dismissWebView()
    {
        PFP3NController.getInstance().removeP3NFragment();
    }

    /**
     * The HTML reaches the view on the main thread, so setP3NView must have been called before the
     * posted task runs.
     */
    public static void loadHTMLAndBaseURL(String html, String baseUrl)
    {
        PFP3NController.getInstance().loadInstanceHTMLAndBaseURL(html, baseUrl);
    }

    public static String getDeviceOrientation()
    {
        return PFP3NController.getInstance().getInstanceDeviceOrientation();
    }

    public static String getDeviceOSVersion()
    {
        return PFP3NController.getInstance().getOSVersion();
    }

    public static String getDeviceOS()
    {
        return PFP3NController.getInstance().getOS();
    }

    /**
     * Returns "tablet" or "phone" from the physical screen diagonal, not a hardware model name.
     */
    public static String getDeviceModel()
    {
        return PFP3NController.getInstance().getInstanceDeviceType();
    }

    /**
     * Raw pixel width of the default display, or -1 when no display can be obtained.
     */
    public static int getDeviceWidth()
    {
        return PFP3NController.getInstance().getScreenWidthInPixels();
    }

    public static int getDeviceHeight()
    {
        return PFP3NController.getInstance().getScreenHeightInPixels();
    }

    public static String getLanguageCode()
    {
        return PFP3NController.getInstance().getInstanceLanguageCode();
    }

    public static void uploadRegistrationID()
    {
        Log.e(LOG_TAG, "PFP3NController.java - uploadRegistrationID");
        PFP3NController.getInstance().getInstanceUploadRegistrationID();
    }

    public PFP3NFragment getP3NFragment()
    {
        return null;
    }

    public void setP3NView(PFP3NView view)
    {
        mView = view;
    }

    public PFP3NView getP3NView()
    {
        return mView;
    }

    public interface PFP3NFragmentController
    {
        void showModalFragment(PFP3NFragment modalFragment, String tag, String requestType, int bannerAdleftMargin, int bannerAdTopMargin, int bannerAdRightMargin, int bannerAdBottomMargin);
        void dismissModalFragment(String tag);
        String getDeviceOS();
        public void uploadRegistrationID();
    }

    public interface PFP3NRequestController
    {
        void makeRequest(String requestType);
        void sendMetric(String eventName, String requestType);
    }

    public static PFP3NController getInstance()
    {
        return sInstance;
    }

    public void setContext(Context context)
    {
        mContext = context;
    }

    /**
     * On first use this falls back to the Cocos2d-x helper's context and caches it, so later calls
     * skip the lookup; it stays null only if that fallback also yields null.
     */
    public Context getContext()
    {
        if (mContext == null)
        {
            mContext = Cocos2dxHelper.getContext();
        }

        return mContext;
    }

    public void setFragmentController(PFP3NFragmentController controller)
    {
        mFragmentController = controller;
    }

    public void setRequestController(PFP3NRequestController controller)
    {
        mRequestController = controller;
    }

    public void setDisplay(Display display)
    {
        mDisplay = display;
    }

    /**
     * Lazily takes the default display from the Cocos2d-x window manager and caches it, so every
     * size query after the first reuses the same Display.
     */
    public Display getDisplay()
    {
        if (mDisplay == null)
        {
            setDisplay(Cocos2dxHelper.getWindowManager().getDefaultDisplay());
        }

        return mDisplay;
    }

    private PFP3NController()
    {
        mWebViewPresented = false;
        mFragmentController = null;
        mRequestController = null;
        // The handler is tied to the main looper, so every runnable it posts runs on the UI thread
        // whatever thread called in.
        mHandler = new Handler(Looper.getMainLooper());
        mCurrentP3NRequestType = null;
    }

    /**
     * The flag is set before posting, so a second call arriving before the UI task runs is ignored
     * instead of showing a second fragment; the request type is still recorded even when a
     * fragment is already presented.
     */
    private synchronized void showP3NFragment(final String P3NRequestType, final int bannerAdLeftMargin, final int bannerAdTopMargin, final int bannerAdRightMargin, final int bannerAdBottomMargin)
    {
        mCurrentP3NRequestType = P3NRequestType;

        if (!mWebViewPresented)
        {
            if (mFragmentController == null)
            {
                Log.e(LOG_TAG, "Could not present P3N fragment because PFP3NController is not properly initialized");
            }
            else
            {
                mWebViewPresented = true;

                mHandler.post
                (
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mFragmentController.showModalFragment(null, FRAGMENT_TAG, P3NRequestType, bannerAdLeftMargin, bannerAdTopMargin, bannerAdRightMargin, bannerAdBottomMargin);
                            }
                        }
                );
            }
        }
    }

    /**
     * The flag is cleared before posting, so a repeated call does not post a second dismissal; the
     * UI task then clears the page, notifies native code and dismisses the fragment, in that
     * order.
     */
    private synchronized void removeP3NFragment()
    {
        if (mWebViewPresented)
        {
            if (mFragmentController == null)
            {
                Log.e(LOG_TAG, "Could not remove P3N fragment because PFP3NController is in a bad state");
            }
            else
            {
                mWebViewPresented = false;

                mHandler.post
                (
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                getP3NView().clearHTML();
                                NativeCommunicator.onP3NFragmentDismissed();
                                mFragmentController.dismissModalFragment(FRAGMENT_TAG);
                            }
                        }
                );
            }
        }
    }

    /**
     * Unlike show and remove, this takes no lock and ignores the presented flag, so HTML can be
     * loaded before or after the fragment appears.
     */
    private void loadInstanceHTMLAndBaseURL(final String HTML, final String baseUrl)
    {
        mHandler.post
        (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        getP3NView().loadHTMLAndBaseURL(HTML, baseUrl);
                    }
                }
        );
    }

    /**
     * Any value other than portrait, including square or undefined, is reported as "landscape";
     * with no context the result is an empty string.
     */
    private String getInstanceDeviceOrientation()
    {
        String orientation;
        if (getContext() == null)
        {
            Log.e(LOG_TAG, "Could not determine the device orientation because the context is null");
            orientation = "";
        }
        else
        {
            int platformOrientation = getContext().getResources().getConfiguration().orientation;
            switch (platformOrientation)
            {
                case Configuration.ORIENTATION_PORTRAIT:
                    orientation = "portrait";
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    orientation = "landscape";
                    break;
                default:
                    orientation = "landscape";
                    break;
            }
        }

        return orientation;
    }

    private String getOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

    private String getInstanceDeviceOS()
    {
        return screenSizeIsBiggerThan(MINIMUM_TABLET_SCREEN_SIZE) ? "tablet" : "phone";
    }

    private String getInstanceDeviceType()
    {
        return screenSizeIsBiggerThan(MINIMUM_TABLET_SCREEN_SIZE) ? "tablet" : "phone";
    }

    /**
     * The diagonal comes from width and height in inches; for example 1080x1920 px at 480 dpi is
     * 2.25 by 4 inches, a diagonal of about 4.59, so "phone", while 1600x2560 at 320 dpi is 5 by
     * 8, about 9.43, so "tablet". With no display both sides are -1, the diagonal is about 1.41,
     * and the device counts as a phone.
     */
    private boolean screenSizeIsBiggerThan(double minimumInches)
    {
        double widthInches = getScreenWidthInInches();
        double heightInches = getScreenHeightInInches();
        double diagonal = Math.sqrt(widthInches * widthInches + heightInches * heightInches);

        return diagonal >= minimumInches;
    }

    private double getScreenWidthInInches()
    {
        double widthInches;

        if (getDisplay() == null)
        {
            Log.e(LOG_TAG, "Could not determine screen width because the Display is null");
            widthInches = -1;
        }
        else
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getDisplay().getMetrics(metrics);
            int widthPx = metrics.widthPixels;

            // Divides by densityDpi, the bucketed density rather than the measured xdpi, so 1080
            // px at 480 dpi gives 2.25 inches.
            widthInches = (double) widthPx / metrics.densityDpi;
        }

        return widthInches;
    }

    private double getScreenHeightInInches()
    {
        double heightInches;

        if (getDisplay() == null)
        {
            Log.e(LOG_TAG, "Could not determine screen height because the Display is null");
            heightInches = -1;
        }
        else
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getDisplay().getMetrics(metrics);
            int heightPx = metrics.heightPixels;

            heightInches = (double) heightPx / metrics.densityDpi;
        }

        return heightInches;
    }

    private int getScreenWidthInPixels()
    {
        int widthPx;

        if (getDisplay() == null)
        {
            Log.e(LOG_TAG, "Could not determine screen width because the Display is null");
            widthPx = -1;
        }
        else
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getDisplay().getMetrics(metrics);
            widthPx = metrics.widthPixels;
        }

        return widthPx;
    }

    private int getScreenHeightInPixels()
    {
        int heightPx;

        if (getDisplay() == null)
        {
            Log.e(LOG_TAG, "Could not determine screen height because the Display is null");
            heightPx = -1;
        }
        else
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getDisplay().getMetrics(metrics);
            heightPx = metrics.heightPixels;
        }

        return heightPx;
    }

    private String getInstanceLanguageCode()
    {
        return Locale.getDefault().getLanguage();
    }

    private String getOS()
    {
        // Delegates to the fragment controller, so setFragmentController must have been called
        // first.
        return mFragmentController.getDeviceOS();
    }

    private void getInstanceUploadRegistrationID()
    {
    }

    /**
     * Guards against a double show or remove; it is read and written only inside the synchronized
     * show and remove methods.
     */
    private boolean mWebViewPresented = false;
    private PFP3NView mView;
    private PFP3NFragmentController mFragmentController = null;
    private PFP3NRequestController mRequestController = null;
    private Context mContext;
    private Display mDisplay;
    private Handler mHandler;
    /**
     * Last request type passed to presentWebView; onCloseRequested reads it to pick the follow-up
     * request.
     */
    private String mCurrentP3NRequestType = null;

    private static final PFP3NController sInstance = new PFP3NController();
    private static final String FRAGMENT_TAG = "P3NFragment";
    private static final String LOG_TAG = "PFP3NController";
    /**
     * Diagonal in inches at or above which the device counts as a tablet.
     */
    private static final double MINIMUM_TABLET_SCREEN_SIZE = 6;

    @Override
    public void onCloseRequested()
    {
        // Dismisses first; then the close metric carries the request type that was showing.
        removeP3NFragment();

        if (mRequestController == null)
        {
            Log.e(LOG_TAG, "Could not make P3N request because PFP3NController is not properly initialized");
        }
        else
        {
            mRequestController.sendMetric("Closed_P3N_Ad", mCurrentP3NRequestType);

            // after closing, request the matching banner again
            if (mCurrentP3NRequestType.compareTo("pgaToBanner") == 0 || mCurrentP3NRequestType.compareTo("more_games") == 0)
            {
                // pgaToBanner and more_games lead to a "banner" request, the two NoBtn types lead
                // to "bannerNoBtn", and any other type requests nothing.
                mRequestController.makeRequest("banner");
            }
            else if (mCurrentP3NRequestType.compareTo("pgaToBannerNoBtn") == 0 || mCurrentP3NRequestType.compareTo("moreGamesToBannerNoBtn") == 0)
            {
                mRequestController.makeRequest("bannerNoBtn");
            }
        }
    }

    /**
     * appNamespace is the URL fetched in the background, and its response body is what
     * onPostExecute turns into a store link.
     */
    @Override
    public void onAppDetailRequested(String appNamespace, String storeCode)
    {
        if (getContext() == null)
        {
            Log.e(LOG_TAG, "Tried to open app store with null context");
        }
        else
        {
            LongRunningGetIO lio = new LongRunningGetIO();
            lio.mStoreCode = storeCode;
            lio.execute(appNamespace);
        }
    }

    @Override
    public void onMoreGamesButtonPressed() {
        // Dismisses the overlay first, then asks the request controller for a more_games request.
        removeP3NFragment();

        mRequestController.makeRequest("more_games");
    }

    /**
     * Fetches a URL off the main thread and, for the play store code, opens the returned link as a
     * market URL once done; mStoreCode must be set before execute.
     */
    private class LongRunningGetIO extends AsyncTask<String, Void, String>
    {
        public String mStoreCode;

        /**
         * Reads in 4096-byte chunks until read returns zero or -1 at end of stream, and decodes
         * each chunk separately with the platform default charset.
         */
        protected String getASCIIContentFromEntity(HttpEntity entity) throws IllegalStateException, IOException {
            InputStream in = entity.getContent();
            StringBuffer out = new StringBuffer();
            int n = 1;
            while (n>0) {
                byte[] b = new byte[4096];
                n =  in.read(b);
                if (n>0) out.append(new String(b, 0, n));
            }
            return out.toString();
        }

        /**
         * Only urls[0] is fetched. Any exception is logged and yields null, and the connection
         * manager is shut down in both cases.
         */
        @Override
        protected String doInBackground(String... urls) {

            HttpClient httpClient = new DefaultHttpClient();
            HttpContext localContext = new BasicHttpContext();

            HttpGet httpGet = new HttpGet(urls[0]);
            String text;
            try {
                HttpResponse response = httpClient.execute(httpGet, localContext);

                HttpEntity entity = response.getEntity();
                text = getASCIIContentFromEntity(entity);

            } catch (Exception e) {
                Log.e(LOG_TAG, "Click request failed: " + e.getLocalizedMessage());
                return null;
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return text;
        }

        protected void onPostExecute(String string) {

            Log.d(LOG_TAG, "app store tag: " + string);
            // Based on the tag from the http request, determine which store we're going to and open up the game
            if(string != null && mStoreCode.equalsIgnoreCase("play")){
                String app_id = string.replace("https://play.google.com/store/apps/details?id=", "");
                Log.d(LOG_TAG, "App ID is: " + app_id);
                String marketID = "market://details?id=" + app_id;
                PFNativeActivity.openURL(marketID);
            } else if(mStoreCode.equalsIgnoreCase("amazon")){

            }

        }

    }
}

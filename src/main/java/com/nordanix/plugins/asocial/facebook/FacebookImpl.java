/*
 * Wraps the Facebook Android SDK session to log in, fetch the user's friend lists and profile,
 * post to the feed, and show app request dialogs, reporting each outcome through
 * FacebookCallbacks. setPlatformEnvironmentAndCallbacks must run before init, because init and
 * nearly every method use the current activity and the callbacks. Session status changes reach
 * onSessionStateChange through statusCallback or through onResume's replay; there the app ID and
 * token are cached, data requests start, and a post held back for publish permission resumes. A
 * post goes from post through publishStory to a permission request, a quiet Graph request, or a
 * share or feed dialog. The host activity must forward its lifecycle calls so the
 * UiLifecycleHelper created in init stays in step.
 */
package com.nordanix.plugins.asocial.facebook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class FacebookImpl
{
    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
	/**
	 * The permission that publishStory checks and requests before any post, whether quiet or
	 * through a dialog.
	 */
	private final String PUBLISH_PERMISSION = "publish_actions";
    /**
     * The key under which the pending-reauthorization flag is saved in instance state and read
     * back in init.
     */
    private final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	
	/**
	 * The "asocial" preferences, read in init only to move a stored older access token into the
	 * SDK session.
	 */
	private SharedPreferences mPrefs;
	private ASocialPlatformEnvironment mPlatformEnvironment;
	private FacebookCallbacks mCallbacks;
	
	/**
	 * A progress marker written as posting advances; onSessionStateChange only reads it to move
	 * from Login to LoginComplete once the session opens.
	 */
	private States mCurrentState = States.Invalid;
	/**
	 * The feed parameters held from post until publishing completes, so that they outlive the
	 * round trip for publish permission.
	 */
	private Bundle mPostFeedBundle = null;
	/**
	 * Set by post; the dialog path resets it to false, so each post call opens at most one dialog.
	 */
	private boolean mShowFeedDialog = false;
	
	/**
	 * Holds the requests dialog while it is on screen; set back to null in its completion
	 * listener.
	 */
	private WebDialog mRequestDialog = null;
		
	/**
	 * Both are copied from the session each time an opened state passes through
	 * onSessionStateChange, and logout resets both.
	 */
	private String mAppID = null;
	private String mAccessToken = null;
	
	private UiLifecycleHelper mUiHelper = null;
	
	/**
	 * True from the publish permission request until the OPENED_TOKEN_UPDATED that answers it. It
	 * is saved in onSaveInstanceState so that a recreated activity can still finish the post.
	 */
	private boolean mPendingPublishReauthorization = false;
	
	/**
	 * Holds id, name and username from the last successful me request. It stays null until then,
	 * so getUserInfo must not be called earlier.
	 */
	private HashMap<String, String> mUserInfo = null;
   
    /**
     * The last state that passed the repeat filter in onSessionStateChange.
     */
    private SessionState mPreviousState = null;
    
    /**
     * Falls back to the default when the key is absent or maps to null; for example, a bundle
     * without "caption" yields "".
     */
    private String getStringFromBundle(Bundle i_bBundle, String i_szKey, String i_szDefaultValue)
    {
        String szReturn = i_bBundle.getString(i_szKey);
        if (szReturn == null)
        {
            szReturn = i_szDefaultValue;
        }
        return szReturn;
    }
    
	/**
	 * "friends" asks for the id, name and picture fields; "invitable_friends" sends no parameters.
	 * Any other type throws IllegalArgumentException before a request is built. The type is passed
	 * to the callback so the two lists can be told apart.
	 */
	private void getUserFriends(final String i_szRequestType)
	{
	    mLog.entry(i_szRequestType);
	    
		Request           request   = null;
		Session           session   = Session.getActiveSession();
		Bundle            bParam    =  new Bundle();
		String            szGraphPath = null;
		
		if (i_szRequestType.equals("friends"))
		{
		    bParam.putString("fields", "id,name,picture");
		    szGraphPath = "me/friends";
        }
		else if (i_szRequestType.equals("invitable_friends"))
		{
		    bParam = null;
		    szGraphPath = "me/invitable_friends";
		}
		else
		{
		    throw new IllegalArgumentException(String.format("Unknown request type: %s", i_szRequestType));
		}
				
		request = new Request(session, szGraphPath, bParam, HttpMethod.GET, new Request.Callback()
		{
			@Override
			public void onCompleted(Response response) 
			{
			    // If the response has no graph object or inner JSON, no callback is made at all. A
			    // missing "data" key makes getJSONArray throw, and that is only logged.
			    try
			    {
                    GraphObject go = response.getGraphObject();
                    if (go != null)
                    {
                        JSONObject jso    = go.getInnerJSONObject();
                        if (jso != null)
                        {
                            JSONArray jsaFriends = jso.getJSONArray("data");
                            if (jsaFriends != null)
                            {
                                mCallbacks.onFriendsListRetrieved(jsaFriends, i_szRequestType);
                            }
                        }
                    }
                }
                catch(JSONException e)
                {
                    mLog.error("Error while reading JSON object", e);
                }
			}
		});

		request.executeAsync();
	}
	
	/**
	 * True when every element of subset is in superset, so an empty subset yields true. Here it is
	 * only called with one-element lists.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) 
	{
	    for (String string : subset) 
	    {
	        if (!superset.contains(string)) 
	        {
	            return false;
	        }
	    }
	    return true;
	}
	
	
	private void onSessionStateChange(final Session i_session, SessionState i_sState, Exception i_eException)
	{
	    mLog.entry(i_session, i_sState, i_eException);
	    
	    // Intermediate states such as OPENING, and CLOSED, never promote Login to LoginComplete.
	    if( i_sState != SessionState.OPENING &&
	        i_sState != SessionState.CLOSED )
	    {
	        if( mCurrentState == States.Login &&
	            i_session.isOpened() )
	        {
	            mCurrentState = States.LoginComplete;
	        }
	    }
	    
	    // Only a change of state gets through; onResume replays the current state, and without
	    // this check each replay would fetch friends and user info again and report login again.
	    // A token update without error while a post waits on reauthorization is a new grant, so it
	    // gets through even after an earlier token update.
	    if( !i_sState.equals( mPreviousState ) ||
	        (mPendingPublishReauthorization && i_eException == null && i_sState.equals(SessionState.OPENED_TOKEN_UPDATED)) )
        {
	        // Recorded before the work below, so the next identical replay is filtered out.
	        mPreviousState = i_sState;
	        
	        // The flag is cleared first so that later token updates do not post again. The held
	        // bundle is then sent through the dialog-or-quiet choice without checking permissions
	        // again.
	        if (mPendingPublishReauthorization && i_sState.equals(SessionState.OPENED_TOKEN_UPDATED))
	        {
                mPendingPublishReauthorization = false;

                mCurrentState = States.PostFeedRequestPermissionsComplete;
	            publishStory(i_session);
	        }
	        
	        // Every pass with an opened session starts three asynchronous requests, whose
	        // callbacks can arrive in any order.
	        if(i_session.isOpened())
	        {
	            mAppID          = i_session.getApplicationId();
	            mAccessToken    = i_session.getAccessToken();
	            
	            getUserFriends("friends");
	            getUserFriends("invitable_friends");
	            
                retrieveUserInfo();
	        }
	                
	        // Receives the enum name, such as "OPENED" or "CLOSED", for each state that passes the
	        // filter, including the CLOSED that follows logout.
	        mCallbacks.onFacebookLoginComplete(i_sState.toString());
        }
	}

    /**
     * When the permission is missing, the post is not sent here; it resumes in
     * onSessionStateChange once the token update for publish permission arrives.
     */
    private void publishStory()
    {
        mLog.entry();
        
        if (hasPermission(PUBLISH_PERMISSION))
        {
            publishStory(Session.getActiveSession());
        }
        else
        {
            requestPermission(PUBLISH_PERMISSION);
        }
    }

    private void publishStory(Session i_session)
    {            
        if (mShowFeedDialog) 
        {
            mShowFeedDialog = false;
            publishStoryWithDialog();
        }
        else
        {
            publishStoryQuitely();
        }
    }

    /**
     * Posts mPostFeedBundle to me/feed. If the post fails, a toast shows the error, and the bundle
     * and state are kept with no callback made. If it succeeds, the bundle is cleared and the new
     * post's id is reported.
     */
    private void publishStoryQuitely()
    {
        mLog.entry();
    
        Request request = new Request(Session.getActiveSession(), "me/feed", mPostFeedBundle, HttpMethod.POST);
        
        request.setCallback(new Request.Callback()
        {
            @Override
            public void onCompleted(Response response)
            {
                mLog.entry(response);
                
                FacebookRequestError error = response.getError();
                if (error != null)
                {
                    Toast.makeText(mPlatformEnvironment.getCurrentActivity(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    mPostFeedBundle = null;
                    mCurrentState = States.PostFeedComplete;
                    
                    try
                    {
                        // If the response has no "id", the JSONException is logged; by then the
                        // state is already PostFeedComplete and no callback is made.
                        String szPostID = response.getGraphObject().getInnerJSONObject().getString("id");
                        mCallbacks.onFacebookPostFeedComplete(szPostID);
                    }
                    catch(JSONException e)
                    {
                        mLog.error("Error while getting inner JSON object", e);
                    } 
                }
            }
        });
        
        request.executeAsync();
    }

    private void publishStoryWithDialog()
    {
        mLog.entry();
        
        // The native share dialog is used when the Facebook app can present it, and its result
        // returns through onActivityResult. Otherwise a web feed dialog reports its result in its
        // own listener.
        if (FacebookDialog.canPresentShareDialog(mPlatformEnvironment.getCurrentActivity(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) 
        {
            // Keys missing from the copied bundle become "" through getStringFromBundle.
            Bundle bundle = new Bundle(mPostFeedBundle);
            
            FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(mPlatformEnvironment.getCurrentActivity())
                 .setName(getStringFromBundle(bundle, "name", ""))
                 .setDescription(getStringFromBundle(bundle, "description", ""))
                 .setLink(getStringFromBundle(bundle, "link", ""))
                 .setCaption(getStringFromBundle(bundle, "caption", ""))
                 .setPicture(getStringFromBundle(bundle, "picture", ""))
                 .build();
            
            // Tracking the pending call lets mUiHelper match the later activity result to this
            // dialog.
            mUiHelper.trackPendingDialogCall(shareDialog.present());
        }
        else 
        {
            // The dialog is built on the UI thread, and mPostFeedBundle is read when the Runnable
            // runs, not when it is queued.
            mPlatformEnvironment.getCurrentActivity().runOnUiThread( new Runnable() 
            {
                @Override
                public void run()
                {
                    WebDialog feedDialog = new WebDialog.FeedDialogBuilder(mPlatformEnvironment.getCurrentActivity(), Session.getActiveSession(), mPostFeedBundle)
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() 
                        {
                            @Override
                            public void onComplete(Bundle values, FacebookException error) 
                            {
                                // Unlike the quiet path, the bundle is cleared and the state set
                                // on every outcome, including cancel and failure.
                                mPostFeedBundle = null;
                                mCurrentState = States.PostFeedComplete;
                                
                                if (error == null) 
                                {
                                    // A dialog closed without posting gives no error and no
                                    // post_id, so that case is reported as a cancel.
                                    final String postId = values.getString("post_id");
                                    if (postId != null) 
                                    {
                                        mCallbacks.onFacebookPostFeedComplete(postId);
                                    } 
                                    else 
                                    {
                                        mCallbacks.onFacebookPostFeedCancelled();
                                    }
                                } 
                                else if (error instanceof FacebookOperationCanceledException) 
                                {
                                    mCallbacks.onFacebookPostFeedCancelled();
                                } 
                                else 
                                {
                                    mCallbacks.onFacebookPostFeedFailed(error);
                                }
                            }
                        }).build();
                      
                    feedDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    feedDialog.show();
                }
            });
        }
    }
    
    /**
     * Shows the requests dialog on the UI thread with the given parameters. Each completion
     * triggers exactly one callback: complete, cancelled or failed.
     */
    private void showDialogWithoutNotificationBar( final String i_szAction, final Bundle i_bParameters )
    {
        mLog.entry(i_bParameters);
        
        mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mRequestDialog = (new WebDialog.RequestsDialogBuilder(mPlatformEnvironment.getCurrentActivity(), 
                                                                    Session.getActiveSession(), 
                                                                    i_bParameters)).setOnCompleteListener(new WebDialog.OnCompleteListener()
                {
                    @Override
                    public void onComplete(Bundle values, FacebookException error)
                    {
                        mRequestDialog = null;
    					// A cancellation is not logged as an error; only other exceptions reach
    					// onFacebookRequestFailed.
    					if ((error == null) || (error instanceof FacebookOperationCanceledException))
                        {
    					    if (error != null)
    					    {
                                mCallbacks.onFacebookRequestCancelled();
    					    }
    					    else
    					    {
    						    mCallbacks.onFacebookRequestComplete();
    					    }
                        }
    					else
    					{
    					    mLog.error("Error while showing RequestsDialog", error);
    					    mCallbacks.onFacebookRequestFailed(error);
                        }
                    }
                }).build();

                mRequestDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                mRequestDialog.show();   
            }
        });
    }
    
    public String getAccessToken()
    {
        mLog.entry();
        
        return mAccessToken;
    }

    public String getAppID()
    {
        mLog.entry();
        
        return mAppID;    
    }

    /**
     * Known keys are "id", "name" and "username"; any other key returns null.
     */
    public String getUserInfo( String i_szKey )
    {
        mLog.entry(i_szKey);
        
        return mUserInfo.get(i_szKey);
    }

    /**
     * Needs an active session. It refreshes the session's permission list, then checks the single
     * name against it.
     */
    public boolean hasPermission( String i_szPermission )
    {
        mLog.entry(i_szPermission);
        
        Session        szCurrentSession = Session.getActiveSession();
        
        szCurrentSession.refreshPermissions();

        List<String> currentPermissions =   szCurrentSession.getPermissions();
        boolean      bRet               =   isSubsetOf(Arrays.asList(i_szPermission), currentPermissions);

        return       bRet; 
    }

    /**
     * With a stored older token, it moves that token into a new session on the UI thread;
     * otherwise it restores the pending flag from saved state. Both paths create the
     * UiLifecycleHelper, which the lifecycle methods below depend on.
     */
    public void init()
    {
        mLog.entry();

        mPrefs = mPlatformEnvironment.getCurrentActivity().getSharedPreferences("asocial", Context.MODE_PRIVATE);
        final String szOldAccessToken = mPrefs.getString("access_token", null);
        
        if (szOldAccessToken != null)
        {
            mLog.debug("FacebookImpl.Init() - Migrating accesstoken from 2.0 to 3.0");
            
            /*=========================================================================================*\
             * Migrate access tokens
             *-----------------------------------------------------------------------------------------*
             * We migrate the AccessToken by grabbing it from our private sharedpreferences
             * and inject it into Facebook 3.0.
            \*=========================================================================================*/
            
            mPlatformEnvironment.getCurrentActivity().runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    Session session = Session.getActiveSession();
                    // The token is only moved when no session is active; otherwise it stays in the
                    // preferences.
                    if(session == null)
                    {
                        session = new Session(mPlatformEnvironment.getCurrentActivity());
                        
                        // setting old accesstoken field to null
                        final SharedPreferences.Editor editor = mPrefs.edit();
                        // The stored token is cleared before the session opens, so the move
                        // happens only once per stored token.
                        editor.putString("access_token", null);
                        editor.commit();
                        
                        session.open(AccessToken.createFromExistingAccessToken(szOldAccessToken, null, null, null, null), statusCallback);
                        Session.setActiveSession(session);
                    }
                }
            });

            mUiHelper = new UiLifecycleHelper(mPlatformEnvironment.getCurrentActivity(), statusCallback);
            mUiHelper.onCreate(ASocial.mSavedInstanceState);
        }
        else
        {
            if (ASocial.mSavedInstanceState != null)
            {
                mPendingPublishReauthorization = ASocial.mSavedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
            }
            
            mUiHelper = new UiLifecycleHelper(mPlatformEnvironment.getCurrentActivity(), statusCallback);
            mUiHelper.onCreate(ASocial.mSavedInstanceState);
        }

        mLog.debug("SessionState = " + Session.getActiveSession().getState());
        
        // A cached token was loaded but the session is not open yet, so login is called to open
        // it.
        if (SessionState.CREATED_TOKEN_LOADED == Session.getActiveSession().getState()) 
        {
            login();
        }
    }
    
    public void logAppActivate( String i_szAppID )
    {
        mLog.entry(i_szAppID);
        
        AppEventsLogger.activateApp(mPlatformEnvironment.getCurrentActivity(), i_szAppID);
    }
    
    public void logAppDeactivate( String i_szAppID )
    {
        mLog.entry(i_szAppID);
        
        AppEventsLogger.deactivateApp(mPlatformEnvironment.getCurrentActivity(), i_szAppID);    
    }

    /**
     * A session that is neither opened nor closed is opened for reading with public_profile and
     * user_friends, trying single sign-on first. In any other case the SDK is asked to open an
     * active session with login UI allowed. Results arrive through statusCallback.
     */
    public void login()
    {
        mLog.entry();
        
        if (!Session.getActiveSession().isOpened() && !Session.getActiveSession().isClosed()) 
        {
            Session.getActiveSession().openForRead(new Session.OpenRequest(mPlatformEnvironment.getCurrentActivity())
                                                 .setPermissions("public_profile", "user_friends")
                                                 .setCallback(statusCallback)
                                                 .setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK));
        } 
        else 
        {
            Session.openActiveSession(mPlatformEnvironment.getCurrentActivity(), true, statusCallback);
        }

    }

    /**
     * Cached values are cleared before the session closes. The map is emptied but kept, so
     * getUserInfo returns null afterwards. Closing sends CLOSED through statusCallback.
     */
    public void logout()
    {
        mLog.entry();
        
        mAppID = "";
        mAccessToken = null;
        
        if( mUserInfo != null )
        {
            mUserInfo.clear();
        }
                                                
        Session session = Session.getActiveSession();
        if (!session.isClosed()) 
        {
             session.closeAndClearTokenInformation();
        }
    }

	/**
	 * Passes activity results to mUiHelper; the callback interprets the outcome of a native share
	 * dialog.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    mLog.entry();
	    
		mUiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() 
		{
			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) 
			{
				if (FacebookDialog.getNativeDialogDidComplete(data)) 
				{
					// A missing completion gesture or "cancel" counts as cancelled; any other
					// gesture counts as complete, with a post_id that may be null.
					if (FacebookDialog.getNativeDialogCompletionGesture(data) == null || "cancel".equals(FacebookDialog.getNativeDialogCompletionGesture(data))) 
					{
						mCallbacks.onFacebookPostFeedCancelled();
					} 
					else 
					{
						final String postId = data.getString("post_id");
						mCallbacks.onFacebookPostFeedComplete(postId);
					}
				} 
				else 
				{
					mCallbacks.onFacebookPostFeedCancelled();
				}
			}

			@Override
			public void onError(final FacebookDialog.PendingCall i_pCall, Exception i_eError, final Bundle i_bData) 
			{
				mCallbacks.onFacebookPostFeedFailed(i_eError);
			}
		});
	}
	
    public void onDestroy()
    {
        mLog.entry();
        
        mUiHelper.onDestroy();
    }

    public void onPause()
	{
	    mLog.entry();
	    
	    mUiHelper.onPause();
	}

	/**
	 * The helper resumes first. Then the current state is replayed only when it is opened or
	 * closed, and onSessionStateChange filters out repeats.
	 */
	public void onResume() 
	{
	    mLog.entry();
	    
		mUiHelper.onResume();

		Session session = Session.getActiveSession();
		if (session != null && (session.isOpened() || session.isClosed())) 
		{
			onSessionStateChange(session, session.getState(), null);
		}
	}

    /**
     * The pending flag is written before the helper saves the session, and the bundle is also
     * handed to ASocial.
     */
    public void onSaveInstanceState(Bundle i_bOutState)
    {
        mLog.entry();
        
        i_bOutState.putBoolean(PENDING_PUBLISH_KEY, mPendingPublishReauthorization);
        ASocial.SetBundleInstance( i_bOutState );
        mUiHelper.onSaveInstanceState(i_bOutState);
    }
    
    private Request.GraphUserCallback userInfoRequestCallback = new Request.GraphUserCallback()
    {
        @Override
        public void onCompleted(GraphUser i_gUser, Response i_rResponse)
        {
            onUserInfoRequestComplete(i_gUser, i_rResponse);
        }
    };
    
	/**
	 * The one status callback passed to the helper and to every session open and permission
	 * request.
	 */
	private Session.StatusCallback statusCallback = new Session.StatusCallback() 
	{
		@Override
		public void call(Session i_session, SessionState i_sState, Exception i_eException) 
		{
			onSessionStateChange(i_session, i_sState, i_eException);
		}
	};

	/**
	 * On success, the map's contents are replaced with the user's id, name and username. On error,
	 * the response's string form is passed to the failure callback.
	 */
	public void onUserInfoRequestComplete( GraphUser i_gUser, Response i_rResponse )
	{
	    mLog.entry(i_gUser, i_rResponse);
	    
		if (i_rResponse.getError() == null) 
		{
		    if(mUserInfo == null)
		    {
		        mUserInfo = new HashMap<String, String>();
		    }

            mUserInfo.clear();
            mUserInfo.put("id", i_gUser.getId());
            mUserInfo.put("name", i_gUser.getName());
            mUserInfo.put("username", i_gUser.getUsername());
            
            mCallbacks.onUserInfoRetrievalSuccess();
		}
		else
		{
		    mCallbacks.onUserInfoRetrievalFailed(i_rResponse.toString());
		}
	}

	/**
	 * Stores the bundle and mode, then publishes; if there is no active session, nothing is sent
	 * now.
	 */
	public void post(Bundle i_bData, boolean i_bQuitely)
	{
	    mLog.entry(i_bData, i_bQuitely);
	    
	    mPostFeedBundle = i_bData;
        // Quiet posting sends a Graph request directly; otherwise a dialog is shown.
        mShowFeedDialog = !i_bQuitely;

        if (Session.getActiveSession() != null) 
        {
            publishStory();    
        }
    }
	   
    public void request(Bundle i_bData)
    {
        mLog.entry(i_bData);
        
        showDialogWithoutNotificationBar( "apprequests", i_bData );
    }

    /**
     * Does nothing if the permission is already held. publish_actions is requested as a publish
     * permission and sets the pending flag, so the resulting token update resumes the post. Any
     * other name is requested as a read permission.
     */
    public void requestPermission(String i_szPermission)
    {
        mLog.entry(i_szPermission);
        
        Session        szCurrentSession     =   Session.getActiveSession();

        szCurrentSession.refreshPermissions();

        List<String>   currentPermissions   =   szCurrentSession.getPermissions();
        List<String>   listPermissions      =   Arrays.asList(i_szPermission);
        
        if (!isSubsetOf( listPermissions, currentPermissions) ) 
        {
            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(mPlatformEnvironment.getCurrentActivity(), listPermissions);
            newPermissionsRequest.setCallback(statusCallback);
            
            if (i_szPermission.equals(PUBLISH_PERMISSION))
            {
                mPendingPublishReauthorization  =   true;
                mCurrentState                   =   States.PostFeedRequestPermissions;
                
                szCurrentSession.requestNewPublishPermissions(newPermissionsRequest);
            }
            else
            {
                szCurrentSession.requestNewReadPermissions(newPermissionsRequest);
            }
        }
    }
    
    /**
     * The result reaches onUserInfoRequestComplete through userInfoRequestCallback.
     */
    public void retrieveUserInfo()
    {
        mLog.entry();
        
        // Get the user info
        Request request = Request.newMeRequest(Session.getActiveSession(), userInfoRequestCallback);
        request.executeAsync();
    }
    
    /**
     * Must be called before init and every other method, since they dereference both fields.
     */
    public void setPlatformEnvironmentAndCallbacks(ASocialPlatformEnvironment i_pe, FacebookCallbacks i_cb)
	{
		mPlatformEnvironment = i_pe;
		mCallbacks = i_cb;
	}
}

/*
 * Bridges a Cocos2d-x game's native code to the Facebook Android SDK: it handles login and logout,
 * user, friend and FQL data requests, feed and invite dialogs, publish-permission requests and
 * Open Graph posts. Each public entry point either runs the SDK work on the Android UI thread or
 * starts an activity, and reports results back through static native methods. Almost every result
 * is handed to Cocos2dxHelper.runOnGLThread before reaching native code. The exceptions are some
 * permission and Open Graph outcomes, which are reported directly on the calling thread. Only one
 * publish-permission request can be in flight at a time, tracked through
 * sCurrentPermissionsBeingRequested.
 */
package com.lormetro.pfgamelibsx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class PFFacebook {
	/**
	 * Request code attached to the publish-permission request, so that the SDK can recognise the
	 * activity result that belongs to it.
	 */
	static final int REQUEST_PUBLISH_PERMISSIONS_ACTIVITY_REQUEST_CODE = 40000;
	/**
	 * Holds the exact array passed to the request in flight, or null when none is pending. While
	 * it is non-null, requestPublishPermissions refuses new requests.
	 */
	static String[] sCurrentPermissionsBeingRequested = null;
	/**
	 * Gets the permission dialog's result from the session, reports it and clears
	 * sCurrentPermissionsBeingRequested so the next request can go through.
	 */
	static final Session.StatusCallback sPublishPermissionsCallback = new Session.StatusCallback() {
		public void call(Session session, SessionState state, Exception exception) {
			// The array is copied out and the field cleared before the result is posted to the GL
			// thread. A new request made from the native completion handler therefore is not
			// refused as already in progress.
			final String[] permissions = sCurrentPermissionsBeingRequested;
			sCurrentPermissionsBeingRequested = null;
			// Success is judged by re-checking every originally requested permission against the
			// session, not by the session state. For example, asking for {A, B} succeeds only if
			// both are now granted, even if only B was actually requested.
			final boolean granted = havePermissions(permissions);
			final String errorString = granted ? null : (exception != null ? exception.getLocalizedMessage() : "Permissions not granted");
			Cocos2dxHelper.runOnGLThread(new Runnable() {
				public void run() {
					PFFacebook.onRequestPublishPermissionsComplete(permissions, granted, errorString);
				}
			});
		}
	};
		
	// ################################
	// java calling interface
	// ################################
	
	/**
	 * Starts the login activity from the current activity; it reports the login's end through
	 * PFFacebookSessionStatusCallback.
	 */
	public static void login() {
		Log.d("PLAYFIRST", "Logging in");
		// The current Cocos2d-x activity is used as the launch context. The login activity then
		// reports completion through PFFacebookSessionStatusCallback, not through this method.
		Activity mainActivity = Cocos2dxHelper.getContext();
		mainActivity.startActivity(new Intent(mainActivity, PFFacebookLoginActivity.class));
	}
	
	public static void logout() {		
		Log.d("PLAYFIRST", "Logging out");
		
		Session session = Session.getActiveSession();
		
		// Closing and clearing the token removes the cached login, so the next login starts fresh.
		if (session != null && !session.isClosed()) {
			session.closeAndClearTokenInformation();
		}

		// create runner to call back to native code to tell it about the completed logout request
		Runnable runner = new Runnable() {
			public void run() {
				PFFacebook.logoutCompleted();
			}
		};

		Cocos2dxHelper.runOnGLThread(runner);
	}
	
	/**
	 * Unlike logout, this only closes the session without clearing its token information, and it
	 * reports nothing to native code.
	 */
	public static void closeSession() {
			Session session = Session.getActiveSession();
			if (session != null) session.close();
	}
	
	/**
	 * True only when an active session exists and its state counts as opened; a missing or closed
	 * session gives false.
	 */
	public static boolean isLoggedIn() {
		boolean result;
		Session session = Session.getActiveSession();
				
		if (session == null) {
			result = false;
		} else {
			if (session.getState().isOpened()) {
				result = true;
			} else {
				result = false;
			}
		}
		
		return result;
	}
	
	public static void requestUserData() {
		Log.d("PLAYFIRST", "Request user data");
		
	    // On success, native code receives the whole response graph object as a JSON string rather
	    // than the parsed GraphUser. On error, it receives a bare failure call.
	    Request.GraphUserCallback callback = new Request.GraphUserCallback() {
			public void onCompleted(GraphUser user, Response response) {				
				if (response.getError() != null) {
					Runnable runner = new Runnable() {
						public void run() {
							PFFacebook.userDataFail();
						}
					};
					Cocos2dxHelper.runOnGLThread(runner);
				} else {
					GraphObject graph = response.getGraphObject();
					JSONObject json = graph.getInnerJSONObject();
					final String jsonString = json.toString();
					
					Runnable runner = new Runnable() {
						public void run() {
							PFFacebook.userDataOk(jsonString);
						}
					};
					
					Cocos2dxHelper.runOnGLThread(runner);					
				}
			}
	    };

	    // Built with whatever session is currently active; this method does not check whether it
	    // is open or null.
	    final Request request = Request.newMeRequest(Session.getActiveSession(), callback);
	    
	    Activity mainActivity = Cocos2dxHelper.getContext();
	    
		Runnable r = new Runnable() {
            public void run() {
            	request.executeAsync();
            }
		};
		
		// The request is started from the UI thread, and its callback later forwards the result to
		// the GL thread. The same two-hop pattern is used by the friends and FQL requests.
		mainActivity.runOnUiThread(r);
	}
	
	public static void requestFriendsData() {
		Log.d("PLAYFIRST", "Request friend data");
		
		// The users list is ignored; only the raw inner JSON of the response is forwarded.
		Request.GraphUserListCallback callback = new Request.GraphUserListCallback() {
			public void onCompleted(List users, Response response) {				
				if (response.getError() != null) {
					Runnable runner = new Runnable() {
						public void run() {
							PFFacebook.friendsDataFail();
						}
					};
					Cocos2dxHelper.runOnGLThread(runner);
				} else {
					GraphObject graph = response.getGraphObject();
					JSONObject json = graph.getInnerJSONObject();
					final String jsonString = json.toString();
					
					Runnable runner = new Runnable() {
						public void run() {
							PFFacebook.friendsDataOk(jsonString);
						}
					};
					
					Cocos2dxHelper.runOnGLThread(runner);					
				}
			}
	    };
	    
	    final Request request = Request.newMyFriendsRequest(Session.getActiveSession(), callback);
	    
	    Activity mainActivity = Cocos2dxHelper.getContext();
	    
		Runnable r = new Runnable() {
            public void run() {
            	request.executeAsync();
            }
		};
		
		mainActivity.runOnUiThread(r);
	}
	
	/**
	 * queryId is echoed back only on success, so native code can match a result to its query. The
	 * failure callback carries no id.
	 */
	public static void requestFQLQuery(String query, final int queryId) {
		Log.d("PLAYFIRST", "Request FQL query");
	    Request.Callback callback = new Request.Callback() {
			public void onCompleted(Response response) {							
				if (response.getError() != null) {
					Runnable runner = new Runnable() {
						public void run() {
							PFFacebook.fqlQueryFail();
						}
					};
					
					Cocos2dxHelper.runOnGLThread(runner);
				} else {
					GraphObject graph = response.getGraphObject();
					JSONObject json = graph.getInnerJSONObject();
					final String jsonString = json.toString();
										
					Runnable runner = new Runnable() {
						public void run() {
							PFFacebook.fqlQueryOk(queryId, jsonString);
						}						
					};
					
					Cocos2dxHelper.runOnGLThread(runner);					
				}
			}
	    };
        
		Bundle params = new Bundle();
		// The query text travels as the "q" parameter of a GET on the "/fql" path.
		params.putString("q", query);

		Session session = Session.getActiveSession();
		final Request request = new Request(session, "/fql", params, HttpMethod.GET, callback);
	    
	    Activity mainActivity = Cocos2dxHelper.getContext();
	    
		Runnable r = new Runnable() {
            public void run() {
            	request.executeAsync();
            }
		};
		
		mainActivity.runOnUiThread(r);
	}
		
	public static void postStory(final String linkURL, final String picture, final String name, final String caption, final String description) {
		Log.d("PLAYFIRST", "Post story");
	
	    final Activity mainActivity = Cocos2dxHelper.getContext();
	    
		// Building and showing the dialog both happen inside this runnable, because WebDialog
		// needs the UI thread.
		Runnable r = new Runnable() {
            public void run() {
        		Bundle params = new Bundle();
        		
        		params.putString("link", linkURL);
        		params.putString("picture", picture);
        		params.putString("name", name);
        		params.putString("caption", caption);
        		params.putString("description", description);

        		// The listener maps the dialog outcome to one of four strings: OK with a post id,
        		// CANCELLED with no error and no post id, CLOSED on a cancellation exception, and
        		// FAIL on any other error.
        		WebDialog feedDialog = (
    		        new WebDialog.FeedDialogBuilder(mainActivity, Session.getActiveSession(), params))             
    	             .setOnCompleteListener(new WebDialog.OnCompleteListener() {             

    						    public void onComplete(Bundle values, FacebookException error) {
    						        if (error == null)  {
    						            // A post id means the story was posted; none means the user cancelled.
    						            final String postId = values.getString("post_id");
    						            if (postId != null) {
    						        	    Runnable runner = new Runnable() {
						    					public void run() {
						    						PFFacebook.postStoryCompleted("POST_STORY_OK");
						    					}
						    				};
    						        	    
    						        	    Cocos2dxHelper.runOnGLThread(runner);
    						            } else {
    						        	    Runnable runner = new Runnable() {
						    					public void run() {
						    						PFFacebook.postStoryCompleted("POST_STORY_CANCELLED");
						    					}
						    				};
    						        	    
    						        	    Cocos2dxHelper.runOnGLThread(runner);                            	
    						            }
    						        } else if (error instanceof FacebookOperationCanceledException) {
						        	    Runnable runner = new Runnable() {
					    					public void run() {
					    						PFFacebook.postStoryCompleted("POST_STORY_CLOSED");
					    					}
					    				};
					    					        	    
							    		Cocos2dxHelper.runOnGLThread(runner);
    						        } else {
						        	    Runnable runner = new Runnable() {
					    					public void run() {
					    						PFFacebook.postStoryCompleted("POST_STORY_FAIL");
					    					}
					    				};
					    					        	    
							    		Cocos2dxHelper.runOnGLThread(runner);
    						        }
    						    }

    		        }).build();
        		
               feedDialog.show();
            }
		};
		
		mainActivity.runOnUiThread(r);
	}
	
	/**
	 * Same flow and outcome strings as postStory, but the dialog also gets a "to" field addressed
	 * to friendId.
	 */
	public static void postStoryToFriend(final String friendId, final String linkURL, final String picture, final String name, final String caption, final String description) {
		Log.d("PLAYFIRST", "Post story");
	
	    final Activity mainActivity = Cocos2dxHelper.getContext();
	    
		Runnable r = new Runnable() {
            public void run() {
        		Bundle params = new Bundle();
        		
        		params.putString("to", friendId);
        		params.putString("link", linkURL);
        		params.putString("picture", picture);
        		params.putString("name", name);
        		params.putString("caption", caption);
        		params.putString("description", description);

        		WebDialog feedDialog = (
    		        new WebDialog.FeedDialogBuilder(mainActivity, Session.getActiveSession(), params))             
    	             .setOnCompleteListener(new WebDialog.OnCompleteListener() {             

    						    public void onComplete(Bundle values, FacebookException error) {
    						        if (error == null)  {
    						            // A post id means the story was posted; none means the user cancelled.
    						            final String postId = values.getString("post_id");
    						            if (postId != null) {
    						        	    Runnable runner = new Runnable() {
						    					public void run() {
						    						PFFacebook.postStoryCompleted("POST_STORY_OK");
						    					}
						    				};
    						        	    
    						        	    Cocos2dxHelper.runOnGLThread(runner);
    						            } else {
    						        	    Runnable runner = new Runnable() {
						    					public void run() {
						    						PFFacebook.postStoryCompleted("POST_STORY_CANCELLED");
						    					}
						    				};
    						        	    
    						        	    Cocos2dxHelper.runOnGLThread(runner);                            	
    						            }
    						        } else if (error instanceof FacebookOperationCanceledException) {
						        	    Runnable runner = new Runnable() {
					    					public void run() {
					    						PFFacebook.postStoryCompleted("POST_STORY_CLOSED");
					    					}
					    				};
					    					        	    
							    		Cocos2dxHelper.runOnGLThread(runner);
    						        } else {
						        	    Runnable runner = new Runnable() {
					    					public void run() {
					    						PFFacebook.postStoryCompleted("POST_STORY_FAIL");
					    					}
					    				};
					    					        	    
							    		Cocos2dxHelper.runOnGLThread(runner);
    						        }
    						    }

    		        }).build();
        		
               feedDialog.show();
            }
		};
		
		mainActivity.runOnUiThread(r);
	}

	public static void sendInvite(final String facebookId, final String message, final String title) {
		Log.d("PLAYFIRST", "Send invite");
	
	    final Activity mainActivity = Cocos2dxHelper.getContext();
		Runnable r = new Runnable() {
            public void run() {
            	Bundle params = new Bundle();

            	// A null or empty id leaves out the "to" field, so the recipients are not preset
            	// in the dialog.
            	if (facebookId != null && facebookId.length() > 0) {
            		params.putString("to", facebookId);
            	}
            	
            	params.putString("message", message);
            	params.putString("title", title);
            	
            	WebDialog requestsDialog = (
            	        new WebDialog.RequestsDialogBuilder(mainActivity, Session.getActiveSession(), params))
            	            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

            	                public void onComplete(Bundle values,
            	                    FacebookException error) {
            	                	// Recipient ids are gathered from every returned key that
            	                	// starts with "to", even when an error is reported. With a
            	                	// null values bundle the array is empty. For example, keys
            	                	// "request" and "to" yield a one-element array.
            	                	ArrayList<String> facebookIdList = new ArrayList<String>();
            	                	
            	                	if (values != null) {
                	                	for (String key : values.keySet()) {
                	                		if (key.startsWith("to")) {
                	                			facebookIdList.add(values.getString(key));
                	                		}
                	                	}
            	                	}
            	                	
            	                	// Converted once to a final array so that each runnable below
            	                	// can capture it.
            	                	final String[] facebookIdArray = facebookIdList.toArray(new String[facebookIdList.size()]);
            	                	
            	                    if (error != null) {
                				        if (error instanceof FacebookOperationCanceledException) {
                				        	Runnable runner = new Runnable() {
                		    					public void run() {
                		    						PFFacebook.sendInviteCompleted("SEND_INVITE_CANCELLED", facebookIdArray);
                		    					}
                		    				};
                		    					        	    
                		    	            Cocos2dxHelper.runOnGLThread(runner);                				        	
                				        } else {
                                    	Runnable runner = new Runnable() {
                		    					public void run() {
                		    						PFFacebook.sendInviteCompleted("SEND_INVITE_FAIL", facebookIdArray);
                		    					}
                		    				};
                		    					        	    
                		    	            Cocos2dxHelper.runOnGLThread(runner);                            	                				        	
                				        }
                				    } else {
                				        // With no error but no "request" id, the invite counts as
                				        // cancelled, exactly like a cancellation exception.
                				        final String requestId = values.getString("request");
                				        
                				        if (requestId != null) {
                				            Runnable runner = new Runnable() {
                		    					public void run() {
                		    						PFFacebook.sendInviteCompleted("SEND_INVITE_OK", facebookIdArray);
                		    					}
                		    				};
                		    					        	    
                		    	            Cocos2dxHelper.runOnGLThread(runner);                            	
                				        } else {
                				        	Runnable runner = new Runnable() {
                		    					public void run() {
                		    						PFFacebook.sendInviteCompleted("SEND_INVITE_CANCELLED", facebookIdArray);
                		    					}
                		    				};
                		    					        	    
                		    	            Cocos2dxHelper.runOnGLThread(runner);                            	                				        	
                				        }
                				    }   
            	                }

            	            })
            	            .build();
            	    
            	        requestsDialog.show();   	
            }
		};
		
		mainActivity.runOnUiThread(r);
	}
	
	public static void requestPublishPermissions(String[] permissions) {
		// In this branch and the next two, the result is reported synchronously on the caller's
		// thread. Only the permission dialog path reports through the GL thread.
		if (sCurrentPermissionsBeingRequested != null) {
			PFFacebook.onRequestPublishPermissionsComplete(permissions, false, "Permissions already being requested");
		}
		else if (havePermissions(permissions)) {
			PFFacebook.onRequestPublishPermissionsComplete(permissions, true, null);
		}
		else {
			try {
				Session session = Session.getActiveSession();
				if (session == null) {
					PFFacebook.onRequestPublishPermissionsComplete(permissions, false, "No facebook session");
				}
				else {
					// Check to see if we already have any of the permissions we are requesting
					if (permissions == null || permissions.length == 0) {
						PFFacebook.onRequestPublishPermissionsComplete(permissions, true, null);
						return;
					}
					
					// Only missing permissions are asked for. For example, with A already granted,
					// asking for {A, B} requests just B, but the full original array is stored and
					// reported.
					List<String> permissionsToRequest = new LinkedList<String>();
					
					for (String permission : permissions) {
		                // Check if the permission is already granted.
						List<String> currentPermissions = session.getPermissions();
										
						if (currentPermissions == null || !currentPermissions.contains(permission)) {
							// We don't have the current permission -- so add it to the list of permissions we will request
							permissionsToRequest.add(permission);
						}
					}
					
					// If this list is 0 then we already have all the permissions we want to request
					if (permissionsToRequest.size() == 0) {
						PFFacebook.onRequestPublishPermissionsComplete(permissions, true, null);
						return;
					}
					
					Activity activity = Cocos2dxHelper.getContext();
					Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity, permissionsToRequest).setRequestCode(REQUEST_PUBLISH_PERMISSIONS_ACTIVITY_REQUEST_CODE).setCallback(sPublishPermissionsCallback);
					
					// Set before the request starts so that sPublishPermissionsCallback can read
					// it. If the request throws, the catch below clears it again.
					sCurrentPermissionsBeingRequested = permissions;
					
					session.requestNewPublishPermissions(newPermissionsRequest);
				}
			}
			catch(Throwable t) {
				sCurrentPermissionsBeingRequested = null;
				PFFacebook.onRequestPublishPermissionsComplete(permissions, false, t.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * With an active session, a null or empty array counts as held. Otherwise every entry must
	 * appear in the session's permission list. No session, a null list or any Throwable leaves the
	 * result false.
	 */
	public static boolean havePermissions(String[] permissions) {
		boolean result = false;
		
		try {
			Session session = Session.getActiveSession();
			if (session == null) {
				result = false;
			} else {
				if (permissions == null || permissions.length == 0) {
					result = true;
				} else {
					List<String> activeSessionPermissions = session.getPermissions();
					if (activeSessionPermissions == null) {
						result = false;
					} else {						
						boolean have = true;
						for (String permission : permissions) {
							have = activeSessionPermissions.contains(permission);
							if (!have) {
								break;
							}
						}
						
						result = have;
					}
				}
			}			
		} catch (Throwable t) {
		}

		return result;
	}

	
	protected static native void onRequestPublishPermissionsComplete(String[] permissions, boolean wasSuccessful, String errorString);
	public static void doOpenGraphPost(final String path, final Map<String, String> graphObjectFields) {
		// The map is flattened into alternating key and value entries in keySet order. For
		// example, {a=1, b=2} gives [a, 1, b, 2] and an empty map gives an empty array. This array
		// is what native code receives back, so it can identify which post completed.
		final String[] graphObjectFieldsKeyValuePairs = new String[graphObjectFields.size()*2];
		int i = 0;
		for (String key : graphObjectFields.keySet()) {
			String value = graphObjectFields.get(key);
			graphObjectFieldsKeyValuePairs[i+0] = key;
			graphObjectFieldsKeyValuePairs[i+1] = value;
			i += 2;
		}
		
		try {
			final Bundle params = new Bundle();
			// The same fields become the request parameters of a POST to path on the active
			// session.
			for (String key : graphObjectFields.keySet()) {
				params.putString(key, graphObjectFields.get(key));
			}
			
			final Request openGraphPostRequest = new Request(Session.getActiveSession(), path, params, HttpMethod.POST, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					final FacebookRequestError error = response.getError();
					
					Cocos2dxHelper.runOnGLThread(new Runnable(){
						@Override
						public void run() {									
							if (error != null) {
								PFFacebook.onOpenGraphPostComplete(path, graphObjectFieldsKeyValuePairs, false, error.getErrorMessage());
							} else {
								PFFacebook.onOpenGraphPostComplete(path, graphObjectFieldsKeyValuePairs, true, null);
							}
						}
					});
				}		    		
	    	});
			
			Activity activity = Cocos2dxHelper.getContext();
			
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
		    		// The single request is sent as a batch of one, started from the UI thread.
		    		Request.executeBatchAsync(openGraphPostRequest);
				}				
			});
			
		} catch (Throwable t) {
			// A failure while building the request is reported immediately on the caller's thread,
			// with the exception message as the error.
			onOpenGraphPostComplete(path, graphObjectFieldsKeyValuePairs, false, t.getLocalizedMessage());
		}
	}

	 protected static native void onOpenGraphPostComplete(String path, String[] graphObjectFieldsKeyValuePairs, boolean wasSuccessful, String errorString);
	
	// callbacks -- must be "static native"
	private static native void logoutCompleted();	
	private static native void userDataOk(String jsonString);
	private static native void userDataFail();
	private static native void friendsDataOk(String jsonString);
	private static native void friendsDataFail();
	private static native void fqlQueryOk(int queryId, String jsonString);
	private static native void fqlQueryFail();
	/**
	 * completionType is one of POST_STORY_OK, POST_STORY_CANCELLED, POST_STORY_CLOSED or
	 * POST_STORY_FAIL.
	 */
	private static native void postStoryCompleted(String completionType);
	/**
	 * completionType is SEND_INVITE_OK, SEND_INVITE_CANCELLED or SEND_INVITE_FAIL, and it comes
	 * with the collected recipient ids.
	 */
	private static native void sendInviteCompleted(String completionType, String[] facebookIdArray);	
}

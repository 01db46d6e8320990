/*
 * Bridges native game code to the Facebook SDK: native calls enter through static methods that hop
 * to the UI thread, and outcomes return through the native notify methods. A share stores its
 * content in fields, registers local broadcast receivers, then asks for publish permission,
 * logging in first if needed. The permission outcome arrives as a local broadcast, sent at once or
 * from onActivityResult, and the receivers then post on a background task or report failure. Each
 * share clears its fields and unregisters its receivers when it ends. The singleton holds the
 * session used for login and permission requests, while posts use the SDK's active session.
 */
package com.ralvenix.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.model.OpenGraphAction;
import com.ralvenix.cocos2dx.FileUtilsExtensions;
import com.ralvenix.common.running.running;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class FacebookHelper {

	/**
	 * Implemented in native code; the notify methods report outcomes back, and the getters supply
	 * the app id and Graph action paths used here.
	 */
	public static native void fbLoggedInEvent();
    public static native double fbLoggedIn(String id, String name,String email,String birthday);
    public static native void notifyFBUpdated();
    public static native String getFBIdentifyer();
    public static native void notifySuccessShareAchieve();
    public static native void notifySuccessShareTrainingLog(int logId);
    public static native String getEarnAction();
    public static native String getEarnURL();
    public static native String getFBPostAction();
    public static native void notifyFailedToShareAchieve();
    public static native void notifyFailedToShareTrainingLog();

    /**
     * Local broadcast actions that carry the outcome of a publish permission check to whichever
     * share receivers are currently registered.
     */
    private static final String FB_WRITE_PERMISSION_REQUEST_SUCCESS = "FB_WRITE_PERMISSION_REQUEST_SUCCESS";
    private static final String FB_WRITE_PERMISSION_REQUEST_FAILED = "FB_WRITE_PERMISSION_REQUEST_FAILED";

    private final static String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
    /**
     * Created when the class initializes, so the constructor's session setup runs then and needs
     * running.getContext() to be available.
     */
    private static final FacebookHelper instance = new FacebookHelper();
    /**
     * Request code for the publish permission dialog; onActivityResult matches it to turn the
     * dialog result into a broadcast.
     */
    private static final int REAUTH_ACTIVITY_CODE = 100;    
    
    public static FacebookHelper getInstance() {
        return instance;
    }
    
    private static final String PENDING_ANNOUNCE_KEY = "pendingAnnounce";
    /**
     * Publish permission every share needs; requestWritePermission checks that the session's
     * permissions contain all of it.
     */
    private static final List<String> PERMISSIONS =
        Arrays.asList("publish_actions");
    static final String PENDING_REQUEST_BUNDLE_KEY =
            "com.facebook.samples.graphapi:PendingRequest";

    private boolean pendingAnnounce;
    Session session;
    /**
     * True while a login was started in order to obtain publish permission; onSessionStateChange
     * and notifyPermissionDenied read it.
     */
    boolean requestWritePermission;
    boolean pendingRequest;
    

	/**
	 * Pending achievement content, set by postAchievmentAndroid and nulled by clearAchievment.
	 */
	String achievmentPicture;
	String achievmentHead;
	String achievmentDescription;
	
	/**
	 * Pending training log content; workoutString is already URI-encoded, and workoutId is kept
	 * after clearing.
	 */
	String workoutMessage;
	String workoutString;
	int workoutId;
    
 // OpenGraph object for an earned achievement
     private interface AchievmentGraphObject extends GraphObject {
         public String getUrl();
         public void setUrl(String url);
     }
     
     private interface EarnAction extends OpenGraphAction {
         public AchievmentGraphObject getAchievment();
         public void setAchievment(AchievmentGraphObject exercise);
     }

     /**
      * Registered only while an achievement share is pending. The training receivers listen to the
      * same two actions, so one broadcast reaches every share pending at that moment.
      */
     private BroadcastReceiver readyToShareAchievment = new BroadcastReceiver() {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 shareAchievment();
		 }
	 };

	 private BroadcastReceiver failedToShareAchievment = new BroadcastReceiver() {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 
			 // Clearing first unregisters both achievement receivers, so a later broadcast no
			 // longer reaches this share.
			 clearAchievment();
			 notifyFailedToShareAchieve();

		 }
	 };
     
	private BroadcastReceiver readyToShareTrainingEnd = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			shareTrainingLog();
		}
	};
      
	private BroadcastReceiver failedToShareTrainingEnd = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			clearTrainingEnd();
			notifyFailedToShareTrainingLog();
		}
	};
	
    private FacebookHelper() {
        // Reuses the SDK's active session if it is still usable, otherwise builds a new one.
        session = createSession();
    }

	private void onPostTrainingLogActionResponse(Response response) {
		// A null response or one carrying an error reports failure; either way the pending log is
		// cleared and its receivers removed.
		if (response == null || response.getError() != null) {
			notifyFailedToShareTrainingLog();
		} else {
			notifySuccessShareTrainingLog(workoutId);
		}
		clearTrainingEnd();
	}
	
	private void shareTrainingLog() {
		// executeAndWait blocks, so the request runs in doInBackground, and onPostExecute delivers
		// the result on the UI thread.
		AsyncTask<Void, Void, Response> fb = new AsyncTask<Void, Void, Response>() {
			@Override
			protected Response doInBackground(Void... params) {
				Bundle data = new Bundle();
				// workoutString was encoded in postTrainingEndAndroid, so it is not encoded again
				// here.
				data.putString("workout", workoutString);

				data.putBoolean("fb:explicitly_shared", true);
				// Add user message parameter.
				if (workoutMessage != null) {
					data.putString("message", workoutMessage);
				}
				// The Graph path comes from native getFBPostAction, and the post uses the SDK's
				// active session rather than the session field.
				Request postActionRequest = new Request(
						Session.getActiveSession(), getFBPostAction(), data,
						HttpMethod.POST);
				return postActionRequest.executeAndWait();
			}

			@Override
			protected void onPostExecute(Response result) {
				onPostTrainingLogActionResponse(result);
			}
		};
		
		fb.execute();
	}
	
	/**
	 * Same outcome handling as the training log, reported through the achievement notify methods.
	 */
	private void onPostAchievmentActionResponse(Response response) {
		if (response == null || response.getError() != null) {
			notifyFailedToShareAchieve();
		} else {
			notifySuccessShareAchieve();
		}
		clearAchievment();
	}

	private void shareAchievment() {
		AsyncTask<Void, Void, Response> fb = new AsyncTask<Void, Void, Response>() {

			@Override
			protected Response doInBackground(Void... params) {

				// The action is a typed graph object whose achievement property holds only an
				// object URL built from the pending fields.
				EarnAction earnAction = GraphObject.Factory
						.create(EarnAction.class);
				
				String paramsString = getEarnURL();
				// Title and description are encoded as query values, then the whole string is
				// encoded once on the next line. ALLOWED_URI_CHARS keeps ? & = : / intact as URL
				// syntax, and '%' lets the escaped values pass through. For example, a title
				// "Run 5k" becomes "Run%205k".
				paramsString = paramsString + "?og:title=" + Uri.encode(achievmentHead)
						+ "&og:description=" + Uri.encode(achievmentDescription)
						+ "&picture=" + achievmentPicture+"&og:locale=en_US";
				
				String encodedUrl = Uri.encode(paramsString,ALLOWED_URI_CHARS);

				// Create an achievment
				AchievmentGraphObject achievment = GraphObject.Factory
						.create(AchievmentGraphObject.class);
				achievment.setUrl(encodedUrl);

				// Create an action
				earnAction.setAchievment(achievment);
				
				// Set as a string property on the graph object, unlike the boolean used in the
				// training log bundle.
				earnAction.setProperty("fb:explicitly_shared", "true");
				
				// No bundle is passed here; the graph object set on the next line supplies the
				// POST body.
				Request postActionRequest = new Request(
						Session.getActiveSession(),getEarnAction(),
						null, HttpMethod.POST);
				postActionRequest.setGraphObject(earnAction);
				return postActionRequest.executeAndWait();
			}

			@Override
			protected void onPostExecute(Response result) {
				onPostAchievmentActionResponse(result);
			}

		};
		fb.execute();
	}
	
    /**
     * Nulls the pending achievement and stops both achievement receivers from reacting to later
     * permission broadcasts.
     */
    private void clearAchievment() {
        
        this.achievmentPicture = null;
        this.achievmentHead = null;
        this.achievmentDescription = null;
        
        LocalBroadcastManager.getInstance(running.getContext()).unregisterReceiver(readyToShareAchievment);
        LocalBroadcastManager.getInstance(running.getContext()).unregisterReceiver(failedToShareAchievment);
	}
    
    /**
     * Nulls the pending log text and stops both training receivers; workoutId is left as it is.
     */
    private void clearTrainingEnd() {
        
        this.workoutMessage = null;
        this.workoutString = null;
        
        LocalBroadcastManager.getInstance(running.getContext()).unregisterReceiver(readyToShareTrainingEnd);
        LocalBroadcastManager.getInstance(running.getContext()).unregisterReceiver(failedToShareTrainingEnd);
	}
    
    /**
     * CLOSED, CLOSED_LOGIN_FAILED and CREATED count as not opened, and any other state counts as
     * opened, so makeLogin starts no login in those other states.
     */
    public static boolean isSessionOpened() {
        return Session.getActiveSession() !=null &&
                Session.getActiveSession().getState() != SessionState.CLOSED &&
                Session.getActiveSession().getState() != SessionState.CLOSED_LOGIN_FAILED &&
                Session.getActiveSession().getState() != SessionState.CREATED ;
    }

    /**
     * A null or closed active session is replaced by a new one built with the app id from native
     * getFBIdentifyer and made the SDK's active session; otherwise the existing one is returned
     * unchanged.
     */
    private Session createSession() {
        Session session = Session.getActiveSession();
        if (session == null || session.getState().isClosed()) {
        	session = new Session.Builder(running.getContext()).setApplicationId(getFBIdentifyer()).build();
            Session.setActiveSession(session);
        }
        return session;
    }
  
    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity act) {
    	
        // The session must see the result first so it can finish its login or permission flow;
        // only a REAUTH_ACTIVITY_CODE result then becomes a broadcast, with success judged by
        // resultCode alone.
        session.onActivityResult(act, requestCode, resultCode, data);
        if (requestCode == REAUTH_ACTIVITY_CODE) {
            if (resultCode == Activity.RESULT_OK) {
            	Intent intent=new Intent(FB_WRITE_PERMISSION_REQUEST_SUCCESS);
    	        LocalBroadcastManager.getInstance(running.getContext()).sendBroadcast(intent);
            } else {
            	Intent intent=new Intent(FB_WRITE_PERMISSION_REQUEST_FAILED);
    	        LocalBroadcastManager.getInstance(running.getContext()).sendBroadcast(intent);
            }
        }
    }

    /**
     * The dialog's result comes back through the activity's onActivityResult with
     * REAUTH_ACTIVITY_CODE, which must be forwarded here. A null session does nothing, so no
     * broadcast follows.
     */
    private void requestPublishPermissions(Session session) {
        if (session != null) {
            Session.NewPermissionsRequest newPermissionsRequest = new Session
                    .NewPermissionsRequest((Activity)running.getContext(), PERMISSIONS)
                    .setRequestCode(REAUTH_ACTIVITY_CODE);
            session.requestNewPublishPermissions(newPermissionsRequest);
        }
    }
    
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // If the bundle lacks the key, the current value is kept.
        pendingRequest =
            savedInstanceState.getBoolean(PENDING_REQUEST_BUNDLE_KEY, pendingRequest);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(PENDING_REQUEST_BUNDLE_KEY, pendingRequest);
    }

	/**
	 * An error replaces the session and reports a failed permission request only when the login
	 * was for publishing. A first opened state reports the login to native code, fetches the
	 * profile and, if publishing was asked for, rechecks permissions. OPENED_TOKEN_UPDATED
	 * rechecks only if the flag is still set.
	 */
	private void onSessionStateChange(Session session,
		SessionState state, Exception exception) {
        if (exception != null) {
            this.session = createSession();
            notifyPermissionDenied();
        } else if (session != null && session.isOpened()) {
			if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
				if (requestWritePermission) {
					requestWritePermission();
				}
			} else {
				FacebookHelper.fbLoggedInEvent();
				makeMeRequest(session);
				if (requestWritePermission) {
					requestWritePermission = false;// login completed
					// Clearing the flag before the recheck stops a later token update from
					// starting another one.
					requestWritePermission();
				}
			}
		}
	}

	public void loginToFb(boolean askForWritePermission) {
		this.requestWritePermission = askForWritePermission;// remembered until login completes so a failure
		// can be reported as a failed write permission request
		Session.StatusCallback statusCallback = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				FacebookHelper.this.onSessionStateChange(session, state, exception);
			}
		};
		pendingRequest = true;
		Session.OpenRequest builder = new Session.OpenRequest((Activity) running.getContext()).setCallback(statusCallback);
		// Login asks only for the read permission email; publish permission is requested
		// separately through requestNewPublishPermissions.
		builder.setPermissions(Arrays.asList("email"));
		// The callback fires on each state change of the session and feeds onSessionStateChange.
		session.openForRead(builder);
	}

	/**
	 * Three outcomes: with no opened session it logs in and returns here from
	 * onSessionStateChange; with publish_actions missing it opens the permission dialog, whose
	 * result broadcasts from onActivityResult; with the permission already granted it broadcasts
	 * success at once.
	 */
	private void requestWritePermission() {
		pendingAnnounce = false;

		Session session = this.session;
		if (session == null || !session.isOpened()) {
			loginToFb(true);
		} else {
			List<String> permissions = session.getPermissions();
			if (!permissions.containsAll(PERMISSIONS)) {
				pendingAnnounce = true;
				requestPublishPermissions(session);
			} else {
				Intent intent = new Intent(FB_WRITE_PERMISSION_REQUEST_SUCCESS);
				LocalBroadcastManager.getInstance(running.getContext()).sendBroadcast(intent);
			}
		}
	}

    
    /**
     * Called from native code; the login must start on the UI thread, and nothing happens when
     * isSessionOpened is true.
     */
    public static void makeLogin() {
    	
    	((Activity)running.getContext()).runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			if(!isSessionOpened()){
    				FacebookHelper.getInstance().loginToFb(false);
    			}
    		}
    	});
    }

	/**
	 * A failed login started without a publish request broadcasts nothing, so no share receiver
	 * reacts.
	 */
	private void notifyPermissionDenied() {
		if (requestWritePermission) {
			notifyWritePermissionDenied();
		}
	}

	private void notifyWritePermissionDenied() {
		Intent intent = new Intent(FB_WRITE_PERMISSION_REQUEST_FAILED);
		LocalBroadcastManager.getInstance(running.getContext()).sendBroadcast(intent);
	}
    
    /**
     * Each argument must be non-null, since new String(null) throws a NullPointerException.
     * Receivers are registered before requesting permission because the success broadcast may be
     * sent from within requestWritePermission.
     */
    public void postAchievmentAndroid(String achPictureName, String title , String description){
        
        this.achievmentPicture = new String (achPictureName);
        this.achievmentHead = new String (title);
        this.achievmentDescription = new String (description);
        
    	LocalBroadcastManager.getInstance(running.getContext()).registerReceiver(readyToShareAchievment,
			    new IntentFilter(FB_WRITE_PERMISSION_REQUEST_SUCCESS));
        LocalBroadcastManager.getInstance(running.getContext()).registerReceiver(failedToShareAchievment,
			    new IntentFilter(FB_WRITE_PERMISSION_REQUEST_FAILED));
        
        requestWritePermission();
    }
    
    public void postTrainingEndAndroid(String trainingString, String message , int logId){
        
    	//log workout to fb
		this.workoutString = Uri.encode(trainingString, ALLOWED_URI_CHARS);

        // A null message keeps whatever workoutMessage already holds, which is null after a
        // finished share.
        if (message!=null) {
        	this.workoutMessage = new String (message);
        }
        this.workoutId = logId;
        
    	LocalBroadcastManager.getInstance(running.getContext()).registerReceiver(readyToShareTrainingEnd,
			    new IntentFilter(FB_WRITE_PERMISSION_REQUEST_SUCCESS));
        LocalBroadcastManager.getInstance(running.getContext()).registerReceiver(failedToShareTrainingEnd,
			    new IntentFilter(FB_WRITE_PERMISSION_REQUEST_FAILED));
        
    	requestWritePermission();
    }
    
    /**
     * Entry point from native code; the work moves to the UI thread, which the login and
     * permission dialogs need.
     */
    public static void postAchievment(final String achPictureName,
			final String title, final String description) {

    	((Activity)running.getContext()).runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			FacebookHelper.getInstance().postAchievmentAndroid(achPictureName,title, description);
    		}
    	});
	}
       
   	
	public static void postTrainingLog(final String trainingString, final String message, final int logId)
	{
		((Activity) running.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FacebookHelper.getInstance().postTrainingEndAndroid(trainingString, message, logId);
			}
		});
	}
       
    /**
     * The callback ignores results for a session that is no longer active. For a returned user,
     * native fbLoggedIn receives the profile and returns a scale factor that sizes the avatar: a
     * factor of 2.0 requests 60 by 60 pixels.
     */
    private void makeMeRequest(final Session session) {
        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                if (session == Session.getActiveSession()) {
                    if (user != null) {
                        String email =(String)user.getProperty("email");
                        final double contentScaleFactor=fbLoggedIn(user.getId(),user.getName(),email,user.getBirthday());
                        final String imageURL = String.format( "https://graph.facebook.com/%s/picture?width=%d&height=%d", user.getId(),(int)(30*contentScaleFactor),(int) (30*contentScaleFactor));
                        // The download and file write run on a plain thread off the UI thread; any
                        // failure is printed, and notifyFBUpdated still runs afterward.
                        new Thread() {
                        	@Override
                        	public void run() {
                        		Bitmap myBitmap;
                        		try {
                        		    URL url = new URL(imageURL);
                        		    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                        		    connection.setDoInput(true);
                        		    connection.connect();
                        		    InputStream input = connection.getInputStream();
                        		    
                        		    myBitmap = BitmapFactory.decodeStream(input);
                        		    input.close();
                        		    connection.disconnect();
                        		    
                        		    Bitmap bitmap = ImageUtils.getRoundedCornerBitmap(myBitmap);
                        		   
                        			// Each successful run overwrites fbimage.png in the internal
                        			// path.
                        			FileOutputStream out = new FileOutputStream(FileUtilsExtensions.getInternalPath() + "/fbimage.png");
                        			bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        			out.close();
                        		    } catch (Exception e) {
                        		    e.printStackTrace();
                        		}
                        		FacebookHelper.notifyFBUpdated();
                        		
                        	}
                        }.start();
                    }
                }
                if (response.getError() != null) {
                    // Errors are ignored.
                }
            }
        });
        request.executeAsync();
    }
      
}

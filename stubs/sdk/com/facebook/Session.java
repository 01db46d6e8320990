/*
 * Stand-in for the Facebook SDK's session (a sign-in service, not rebuilt here). Opening it, or
 * asking for more permissions, starts the stand-in's own sign-in screen for a result; the result
 * that comes back for that request (once) opens the session with the user it carries, or grants
 * the permissions asked, and the session's callback hears of it.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

	/** The action of the stand-in's sign-in screen, and the extras its result carries. */
	public static final String ACTION_SIGN_IN = "com.facebook.stand_in.SIGN_IN";
	public static final String EXTRA_PERMISSIONS = "permissions";
	public static final String EXTRA_USER_ID = "id";
	public static final String EXTRA_USER_NAME = "name";
	public static final String EXTRA_USER_EMAIL = "email";
	public static final String EXTRA_USER_BIRTHDAY = "birthday";
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	private static Session activeSession;

	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private StatusCallback callback;
	private AuthorizationRequest pendingRequest;
	private GraphUser user;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private Session(String applicationId) {
		this.applicationId = applicationId;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(permissions);
	}

	GraphUser getUser() {
		return user;
	}

	public void openForRead(OpenRequest request) {
		if (request.callback != null) {
			callback = request.callback;
		}
		state = SessionState.OPENING;
		// Publish permissions are not refused here, though the Facebook SDK throws when a read
		// request asks for them.
		authorize(request);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		// This stub does not check that the session is open, though the Facebook SDK throws when
		// new permissions are asked of a session that is not open.
		authorize(request);
	}

	private void authorize(AuthorizationRequest request) {
		pendingRequest = request;
		Intent intent = new Intent(ACTION_SIGN_IN);
		intent.putExtra(EXTRA_PERMISSIONS, request.permissions.toArray(new String[0]));
		request.activity.startActivityForResult(intent, request.requestCode);
	}

	/** Takes the result of this session's pending request; any other result is not its own. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		AuthorizationRequest request = pendingRequest;
		if (request == null || request.requestCode != requestCode) {
			return false;
		}
		pendingRequest = null;
		Exception exception = null;
		if (resultCode != Activity.RESULT_OK) {
			// A plain Exception, where the Facebook SDK reports a cancel with
			// FacebookOperationCanceledException.
			exception = new Exception("Sign-in was cancelled");
			if (request instanceof OpenRequest) {
				state = SessionState.CLOSED_LOGIN_FAILED;
			}
		} else if (request instanceof OpenRequest) {
			user = GraphObject.Factory.create(GraphUser.class);
			user.setId(data.getStringExtra(EXTRA_USER_ID));
			user.setName(data.getStringExtra(EXTRA_USER_NAME));
			user.setBirthday(data.getStringExtra(EXTRA_USER_BIRTHDAY));
			user.setProperty("email", data.getStringExtra(EXTRA_USER_EMAIL));
			permissions.addAll(request.permissions);
			state = SessionState.OPENED;
		} else {
			permissions.addAll(request.permissions);
			state = SessionState.OPENED_TOKEN_UPDATED;
		}
		if (callback != null) {
			callback.call(this, state, exception);
		}
		return true;
	}

	public static final class Builder {

		private String applicationId;

		/**
		 * The context is ignored and a missing app id stays null, where the Facebook SDK falls
		 * back to the app id in the manifest metadata.
		 */
		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	static class AuthorizationRequest {
		final Activity activity;
		int requestCode = DEFAULT_AUTHORIZE_ACTIVITY_CODE;
		List<String> permissions = new ArrayList<String>();
		StatusCallback callback;

		AuthorizationRequest(Activity activity) {
			this.activity = activity;
		}
	}

	public static final class OpenRequest extends AuthorizationRequest {

		public OpenRequest(Activity activity) {
			super(activity);
		}

		public OpenRequest setCallback(StatusCallback statusCallback) {
			callback = statusCallback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
			return this;
		}
	}

	public static final class NewPermissionsRequest extends AuthorizationRequest {

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			super(activity);
			this.permissions = new ArrayList<String>(permissions);
		}

		public NewPermissionsRequest setRequestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}
	}
}

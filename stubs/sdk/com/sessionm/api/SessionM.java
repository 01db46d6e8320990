/*
 * Stand-in for the SessionM rewards SDK (not served at the version the code calls): a session
 * that follows the activity's start, resume, pause and stop and tells its listener of each change.
 */
package com.sessionm.api;

import android.app.Activity;

public class SessionM {

	public enum State {
		STOPPED, STARTED_ONLINE, RESUMED, PAUSED
	}

	private static final SessionM instance = new SessionM();

	private State state = State.STOPPED;
	private SessionListener listener;

	public static SessionM getInstance() {
		return instance;
	}

	public String getSDKVersion() {
		return "stand-in";
	}

	public State getSessionState() {
		return state;
	}

	public void setSessionListener(SessionListener listener) {
		this.listener = listener;
	}

	/**
	 * Goes online at once; the SessionM SDK reaches its started state only after contacting its
	 * server.
	 */
	public void onActivityStart(Activity activity) {
		changeState(State.STARTED_ONLINE);
	}

	public void onActivityResume(Activity activity) {
		changeState(State.RESUMED);
	}

	public void onActivityPause(Activity activity) {
		changeState(State.PAUSED);
	}

	public void onActivityStop(Activity activity) {
		changeState(State.STOPPED);
	}

	private void changeState(State newState) {
		state = newState;
		if (listener != null) {
			listener.onSessionStateChanged(this, newState);
		}
	}
}

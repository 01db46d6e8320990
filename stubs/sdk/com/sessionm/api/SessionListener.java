/*
 * Stand-in for the SessionM SDK's listener (not served at the version the code calls).
 */
package com.sessionm.api;

public interface SessionListener {

	void onSessionStateChanged(SessionM session, SessionM.State state);

	void onSessionFailed(SessionM session, int errorType);

	void onUserUpdated(SessionM session, User user);
}

/*
 * Stand-in for the Facebook SDK's graph requests (a sign-in service, not rebuilt here). A post
 * goes to the stand-in's own record, and only for an open session that holds publish_actions;
 * the "me" request answers the session's signed-in user.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Request {

	private static final List<Request> posted = new ArrayList<Request>();

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private GraphObject graphObject;
	private GraphUserCallback userCallback;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters != null ? parameters : new Bundle();
		this.httpMethod = httpMethod;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		Request request = new Request(session, "me", null, HttpMethod.GET);
		request.userCallback = callback;
		return request;
	}

	/** What was posted so far, oldest first. */
	public static List<Request> getPosted() {
		synchronized (posted) {
			return new ArrayList<Request>(posted);
		}
	}

	public static void clearPosted() {
		synchronized (posted) {
			posted.clear();
		}
	}

	public String getGraphPath() {
		return graphPath;
	}

	public Bundle getParameters() {
		return parameters;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public void setGraphObject(GraphObject graphObject) {
		this.graphObject = graphObject;
	}

	public Response executeAndWait() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError("The session is not open"));
		}
		// Any GET answers the session's user whatever the graph path, where the Facebook SDK
		// queries that path over the network.
		if (httpMethod == HttpMethod.GET) {
			return new Response(session.getUser(), null);
		}
		if (!session.getPermissions().contains("publish_actions")) {
			return new Response(null, new FacebookRequestError("publish_actions is not granted"));
		}
		synchronized (posted) {
			posted.add(this);
		}
		return new Response(graphObject, null);
	}

	/** Runs the request and answers the callback on the main thread. */
	public void executeAsync() {
		// The Facebook SDK runs the request in a background task, but this stub runs it on the
		// calling thread and posts only the callback to the main thread.
		final Response response = executeAndWait();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (userCallback != null) {
					userCallback.onCompleted((GraphUser) response.getGraphObject(), response);
				}
			}
		});
	}
}

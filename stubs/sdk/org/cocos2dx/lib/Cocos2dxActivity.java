/*
 * Stand-in for the cocos2d-x engine's activity (org.cocos2dx.lib). The real engine is a native
 * renderer that can't be had here; this keeps only what the app's code calls: the static context
 * and init(), which puts the game's surface on screen.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends FragmentActivity implements Cocos2dxHelper.Cocos2dxHelperListener {

	/** Id of the container that holds the game's surface. */
	public static final int CONTAINER_VIEW_ID = 1111;

	private static Context sContext = null;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only records the context; cocos2d-x's onCreate also calls Cocos2dxHelper.init and
		// init(), which this leaves to the subclass.
		super.onCreate(savedInstanceState);
		sContext = this;
	}

	/**
	 * Adds the container with the game's surface over whatever content the activity already has,
	 * so that a view set as content before (the map) stays beneath it.
	 */
	public void init() {
		FrameLayout container = new FrameLayout(this);
		container.setId(CONTAINER_VIEW_ID);
		container.addView(new Cocos2dxGLSurfaceView(this));
		addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}

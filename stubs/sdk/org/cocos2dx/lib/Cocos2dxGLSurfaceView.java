/*
 * Stand-in for the cocos2d-x engine's GL surface (org.cocos2dx.lib): the engine draws the game
 * here; in this stand-in it is a plain focusable view, and the last one made is the instance.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {

	private static Cocos2dxGLSurfaceView sInstance;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
		sInstance = this;
	}

	public static Cocos2dxGLSurfaceView getInstance() {
		return sInstance;
	}
}

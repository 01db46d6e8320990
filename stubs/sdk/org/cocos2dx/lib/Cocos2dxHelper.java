/*
 * Stand-in for the cocos2d-x engine's helper (org.cocos2dx.lib): it keeps the context and the
 * listener that the activity hands it, as the engine would before it starts.
 */
package org.cocos2dx.lib;

import android.content.Context;

public class Cocos2dxHelper {

	public interface Cocos2dxHelperListener {
	}

	private static Context sContext;
	private static Cocos2dxHelperListener sListener;

	public static void init(Context context, Cocos2dxHelperListener listener) {
		// Only stores both; cocos2d-x's version also sets up assets and sound.
		sContext = context;
		sListener = listener;
	}

	public static Context getContext() {
		return sContext;
	}

	public static Cocos2dxHelperListener getListener() {
		return sListener;
	}
}

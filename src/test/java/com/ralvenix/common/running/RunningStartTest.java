package com.ralvenix.common.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvenix.RunningTestCase;
import com.ralvenix.utils.PlatformUtils;

import nativegame.NativeGame;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;

public class RunningStartTest extends RunningTestCase {

	@Test
	public void startShowsGameLoaderAndMap() {
		ViewGroup container = activity.findViewById(1111);
		assertSame(Cocos2dxGLSurfaceView.getInstance(), container.getChildAt(0));
		ViewGroup loader = container.findViewById(1112);
		assertTrue(((ImageView) loader.getChildAt(0)).getDrawable() != null);
		assertNotNull(activity.findViewById(1113));
		assertEquals(1, NativeGame.count("applicationBecameActive"));

		PlatformUtils.removeLoader();
		idle();
		assertNull(activity.findViewById(1112));
		assertNotNull(activity.findViewById(1111));
	}
}

/*
 * Stand-in for Google Play services maps (not served at the version the code calls): a real view
 * whose map exists once onCreate was called; the lifecycle calls it gets are recorded.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

	private final GoogleMapOptions options;
	private final List<String> lifecycle = new ArrayList<String>();
	private GoogleMap map;

	public MapView(Context context, GoogleMapOptions options) {
		super(context);
		this.options = options;
	}

	public GoogleMap getMap() {
		return map;
	}

	public GoogleMapOptions getOptions() {
		return options;
	}

	public List<String> getLifecycle() {
		return lifecycle;
	}

	public void onCreate(Bundle savedInstanceState) {
		lifecycle.add("onCreate");
		if (map == null) {
			map = new GoogleMap();
		}
	}

	public void onResume() {
		// onResume, onPause and onDestroy only log here, where the library starts and stops the
		// map in them.
		lifecycle.add("onResume");
	}

	public void onPause() {
		lifecycle.add("onPause");
	}

	public void onDestroy() {
		lifecycle.add("onDestroy");
	}
}

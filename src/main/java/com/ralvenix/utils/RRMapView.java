/*
 * Google Maps MapView with its own visible flag, which is mapped to VISIBLE or INVISIBLE and
 * checked after each draw.
 */
package com.ralvenix.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;

public class RRMapView extends MapView {

	private boolean visible;
	
	public RRMapView(Context context, GoogleMapOptions options) {
		super(context, options);
		
	}

	/**
	 * Starts false until setVisible is called, whatever the view's real visibility is.
	 */
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		if (this.visible) {
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.INVISIBLE);
		}
	}
	
	public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!isVisible()) {
            canvas.drawColor(Color.TRANSPARENT);
        }
    }

}

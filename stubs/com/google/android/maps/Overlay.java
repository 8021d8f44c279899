// Plain stand-in for the Google Maps add-on (com.google.android.maps, no registry serves it):
// something drawn over the map; MapView draws its overlays in list order.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Returns true to be drawn again soon (ignored by this stand-in).
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}
}

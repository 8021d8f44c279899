package com.lordetra.android.yakchat.media;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * One segment of a route drawn on the map as a line from point a to point b in the given colour.
 * GeoActivity passes mode 2 for the segments of a route; the mode does not change the drawing.
 */
public class MapRouteOverlay extends Overlay {

	private final GeoPoint a;
	private final GeoPoint b;
	private final int color;

	public MapRouteOverlay(GeoPoint a, GeoPoint b, int mode, int color) {
		this.a = a;
		this.b = b;
		this.color = color;
	}

	/**
	 * The projection is read on every draw, so the line follows panning and zooming.
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		super.draw(canvas, mapView, shadow);
		Point from = mapView.getProjection().toPixels(a, null);
		Point to = mapView.getProjection().toPixels(b, null);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStrokeWidth(5);
		// Alpha 120 of 255, about half transparent. It must come after setColor, which also sets
		// the alpha.
		paint.setAlpha(120);
		canvas.drawLine(from.x, from.y, to.x, to.y, paint);
		return true;
	}
}

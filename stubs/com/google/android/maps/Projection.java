// Plain stand-in for the Google Maps add-on (com.google.android.maps, no registry serves it):
// turns map positions into pixels of the MapView (Web Mercator, 256-pixel tiles).
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private static final int TILE_SIZE = 256;

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * The view pixel of the point, with the map centre in the middle of the view. Fills and
	 * returns out, or a new Point when out is null.
	 */
	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double worldSize = TILE_SIZE * Math.pow(2, mapView.getZoomLevel());
		GeoPoint center = mapView.getMapCenter();
		out.x = (int) Math.round((worldX(in) - worldX(center)) * worldSize) + mapView.getWidth() / 2;
		out.y = (int) Math.round((worldY(in) - worldY(center)) * worldSize) + mapView.getHeight() / 2;
		return out;
	}

	private static double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360;
	}

	private static double worldY(GeoPoint p) {
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		sin = Math.min(Math.max(sin, -0.9999), 0.9999);
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}

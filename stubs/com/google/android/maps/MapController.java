// Plain stand-in for the Google Maps add-on (com.google.android.maps, no registry serves it):
// moves and zooms its MapView (no animation).
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Zoom level 1 shows the whole world; each level doubles the scale.
	 */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}
}

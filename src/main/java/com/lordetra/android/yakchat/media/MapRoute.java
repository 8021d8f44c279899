package com.lordetra.android.yakchat.media;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

/**
 * Route between two map points for GeoActivity. No routing service is reachable, so the route is
 * the straight line from source to destination, cut into ROUTE_STEPS equal steps.
 */
public class MapRoute {

	private static final int ROUTE_STEPS = 20;

	private final GeoPoint src;
	private final GeoPoint dest;

	public interface RouteListener {
		void onDetermined(ArrayList<GeoPoint> points);

		void onError();
	}

	public MapRoute(GeoPoint src, GeoPoint dest) {
		this.src = src;
		this.dest = dest;
	}

	/**
	 * Reports the route points, source first and destination last, to the listener on the calling
	 * (UI) thread.
	 */
	public void getPoints(RouteListener listener) {
		// ROUTE_STEPS + 1 points, both ends included: 20 steps give 21 points.
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>(ROUTE_STEPS + 1);
		long latFrom = src.getLatitudeE6();
		long lonFrom = src.getLongitudeE6();
		long latTo = dest.getLatitudeE6();
		long lonTo = dest.getLongitudeE6();
		for (int i = 0; i <= ROUTE_STEPS; i++) {
			// Long arithmetic keeps delta * i from overflowing int, since longitudes E6 can differ
			// by up to 360000000. Example: latitude 0 to 1000000 puts point 1 at 50000. Division
			// truncates toward zero.
			points.add(new GeoPoint((int) (latFrom + (latTo - latFrom) * i / ROUTE_STEPS),
					(int) (lonFrom + (lonTo - lonFrom) * i / ROUTE_STEPS)));
		}
		listener.onDetermined(points);
	}
}

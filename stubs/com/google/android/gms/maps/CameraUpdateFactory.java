/*
 * Plain stand-in for Google Maps: the served play-services-maps needs Google Play services, a host
 * program that is absent here. Written from the app's calls only.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	/** Web Mercator: at zoom z the whole world is 256 * 2^z pixels wide and high. */
	private static final double TILE_SIZE = 256;

	/** Latitude where the square Web Mercator world ends. */
	private static final double MAX_MERCATOR_LAT = 85.05112878;

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate(current -> position);
	}

	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate(current -> new CameraPosition(latLng, zoom, current.tilt, current.bearing));
	}

	/**
	 * Centres on the bounds and takes the largest zoom at which they fit in width x height less
	 * the padding on each side. Example: 400 px for 90° of longitude gives log2(400 * 360 / (256 *
	 * 90)) = log2(6.25), about 2.64. Empty bounds give an infinite zoom, which the map caps.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int width, int height, int padding) {
		double lonSpan = bounds.northeast.longitude - bounds.southwest.longitude;
		if (lonSpan < 0) lonSpan += 360;
		double latSpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
		double fitWidth = Math.max(1, width - 2 * padding);
		double fitHeight = Math.max(1, height - 2 * padding);
		// Fractions of the world: longitude over 360°, Mercator y over its full 2π.
		double zoomX = log2(fitWidth / (TILE_SIZE * lonSpan / 360));
		double zoomY = log2(fitHeight / (TILE_SIZE * latSpan / (2 * Math.PI)));
		final float zoom = (float) Math.min(zoomX, zoomY);
		final LatLng center = bounds.getCenter();
		return new CameraUpdate(current -> new CameraPosition(center, zoom, 0, 0));
	}

	private static double mercatorY(double latitude) {
		double lat = Math.toRadians(Math.max(-MAX_MERCATOR_LAT, Math.min(MAX_MERCATOR_LAT, latitude)));
		return Math.log(Math.tan(Math.PI / 4 + lat / 2));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}

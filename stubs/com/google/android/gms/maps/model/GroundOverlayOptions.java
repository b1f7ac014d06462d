/*
 * Plain stand-in for Google Maps: the served play-services-maps needs Google Play services, a host
 * program that is absent here. Written from the app's calls only.
 */
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {

	BitmapDescriptor image;
	LatLngBounds bounds;
	float transparency;

	public GroundOverlayOptions image(BitmapDescriptor image) {
		this.image = image;
		return this;
	}

	public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
		this.bounds = bounds;
		return this;
	}

	public GroundOverlayOptions transparency(float transparency) {
		this.transparency = transparency;
		return this;
	}
}

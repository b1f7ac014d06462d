/*
 * Plain stand-in for Google Maps: the served play-services-maps needs Google Play services, a host
 * program that is absent here. Written from the app's calls only.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/**
	 * Bounds whose west edge lies east of their east edge cross the 180° line; their middle is
	 * then 180° away from the plain average, and LatLng wraps it back into range.
	 */
	public LatLng getCenter() {
		double lon = (southwest.longitude + northeast.longitude) / 2;
		if (southwest.longitude > northeast.longitude) lon += 180;
		return new LatLng((southwest.latitude + northeast.latitude) / 2, lon);
	}

	/**
	 * Grows plain minimum and maximum corners; it never chooses to cross the 180° line.
	 */
	public static final class Builder {

		private double south = Double.POSITIVE_INFINITY, west = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY, east = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			west = Math.min(west, point.longitude);
			east = Math.max(east, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			if (south > north) throw new IllegalStateException("no included points");
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}

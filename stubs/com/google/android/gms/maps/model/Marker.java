/*
 * Plain stand-in for Google Maps: the served play-services-maps needs Google Play services, a host
 * program that is absent here. Written from the app's calls only.
 */
package com.google.android.gms.maps.model;

/**
 * Made by GoogleMap.addMarker from its options.
 */
public final class Marker {

	private final LatLng position;
	private String title;
	private String snippet;
	private BitmapDescriptor icon;
	private boolean infoWindowShown;

	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}

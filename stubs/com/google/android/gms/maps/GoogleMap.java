/*
 * Plain stand-in for Google Maps: the served play-services-maps needs Google Play services, a host
 * program that is absent here. Written from the app's calls only.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps what is put on the map and the camera; draws nothing of its own. Notices go out later on
 * the main looper, as they do from a real map.
 */
public class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	private static final float MIN_ZOOM = 2f;
	private static final float MAX_ZOOM = 21f;

	private final SupportMapFragment fragment;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<GroundOverlayOptions> groundOverlays = new ArrayList<GroundOverlayOptions>();
	private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);

	private OnCameraChangeListener cameraChangeListener;
	private OnMapLoadedCallback mapLoadedCallback;

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void addGroundOverlay(GroundOverlayOptions options) {
		groundOverlays.add(options);
	}

	public void addPolyline(PolylineOptions options) {
		polylines.add(options);
	}

	public void clear() {
		markers.clear();
		groundOverlays.clear();
		polylines.clear();
	}

	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	public List<GroundOverlayOptions> getGroundOverlays() {
		return Collections.unmodifiableList(groundOverlays);
	}

	public List<PolylineOptions> getPolylines() {
		return Collections.unmodifiableList(polylines);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void moveCamera(CameraUpdate update) {
		changeCamera(update);
	}

	/**
	 * Jumps straight to the end of the animation.
	 */
	public void animateCamera(CameraUpdate update) {
		changeCamera(update);
	}

	/**
	 * The camera changes at once. The notice is posted and goes to the listener set when it runs,
	 * so a listener installed right after the move still hears of it.
	 */
	private void changeCamera(CameraUpdate update) {
		CameraPosition next = update.change.apply(cameraPosition);
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
		final CameraPosition position = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
		cameraPosition = position;
		handler.post(() -> {
			OnCameraChangeListener listener = cameraChangeListener;
			if (listener != null) listener.onCameraChange(position);
		});
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	/**
	 * The stand-in has no device location: no fix is delivered, so the listener is not kept.
	 */
	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
	}

	/**
	 * There is no my-location layer to show.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	/**
	 * The map counts as loaded at once: a callback is called once on the main looper, unless
	 * another has replaced it by then.
	 */
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		mapLoadedCallback = callback;
		if (callback == null) return;
		handler.post(() -> {
			if (mapLoadedCallback == callback) callback.onMapLoaded();
		});
	}

	/**
	 * Answers on the main looper with the fragment's view drawn into a bitmap of its size, at
	 * least 1 x 1.
	 */
	public void snapshot(final SnapshotReadyCallback callback) {
		handler.post(() -> {
			View view = fragment.getView();
			int width = view == null ? 1 : Math.max(1, view.getWidth());
			int height = view == null ? 1 : Math.max(1, view.getHeight());
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			if (view != null) view.draw(new Canvas(bitmap));
			callback.onSnapshotReady(bitmap);
		});
	}
}

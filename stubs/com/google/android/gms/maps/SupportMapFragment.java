/*
 * Plain stand-in for Google Maps: the served play-services-maps needs Google Play services, a host
 * program that is absent here. Written from the app's calls only.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Shows a plain, evenly coloured view in place of the map tiles. The public no-arg constructor
 * lets a layout name it in a fragment tag.
 */
public class SupportMapFragment extends Fragment {

	private static final int BACKGROUND = 0xFFE8E6E1;

	private GoogleMap map;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(BACKGROUND);
		return view;
	}

	/**
	 * Answers later on the main looper, always with this fragment's one map.
	 */
	public void getMapAsync(final OnMapReadyCallback callback) {
		if (map == null) map = new GoogleMap(this);
		final GoogleMap readyMap = map;
		new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(readyMap));
	}
}

package gov.priretec.ngdc.wmm.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import gov.priretec.ngdc.wmm2.R;

/**
 * A fragment whose view holds a map in map_container. The map fragment is a child fragment, so the
 * tab can be detached and attached again without a duplicate fragment id; map is set once the map
 * is ready, and setUpMap is called then.
 */
public class MapFragment extends Fragment {

	protected GoogleMap map;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		FragmentManager fragmentManager = getChildFragmentManager();
		SupportMapFragment mapFragment = (SupportMapFragment)fragmentManager.findFragmentById(R.id.map_container);
		if (mapFragment == null) {
			mapFragment = new SupportMapFragment();
			fragmentManager.beginTransaction().replace(R.id.map_container, mapFragment).commitNow();
		}
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				setUpMap();
			}
		});
	}

	protected void setUpMap() {
	}
}

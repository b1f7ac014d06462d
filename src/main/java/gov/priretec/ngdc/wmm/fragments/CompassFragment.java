package gov.priretec.ngdc.wmm.fragments;

import androidx.fragment.app.Fragment;

import com.github.amlcurran.showcaseview.ShowcaseView;

/* SKELETON: to be written */
public class CompassFragment extends Fragment {

	public ShowcaseView getShowcaseView() { return null; }

	public void goBackShowcase() { }

	public void compassDimensionButtonToggle() { }
}

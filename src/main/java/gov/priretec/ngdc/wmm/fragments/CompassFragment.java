/*
 * Builds the compass tab's view, wires the sphere reset, the anomaly gauge and the 2D/3D toggle,
 * and while the tab is resumed copies CompassView's true heading into a label every 100 ms through
 * one Handler. The single flag showing3D decides which of the two containers is visible. The
 * button or the host (through compassDimensionButtonToggle, with the action pushed to
 * Settings.prevActions for back) flips it, and showDimension repaints from it. The options menu
 * opens an HTML help dialog or a three-step ShowcaseView tutorial whose step index, target array
 * and text arrays share indices. The host can step the tutorial back with goBackShowcase while
 * getShowcaseView is non-null.
 */
package gov.priretec.ngdc.wmm.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import gov.priretec.ngdc.wmm.util.ArcMeasureView;
import gov.priretec.ngdc.wmm.util.CompassView;
import gov.priretec.ngdc.wmm.util.SphereView;
import gov.priretec.ngdc.wmm2.R;
import gov.priretec.ngdc.wmm2.Settings;

/**
 * The Compass tab: the 2D compass with the true heading, the 3D field sphere, the magnetic
 * anomaly gauge, and their help and tutorial.
 */
public class CompassFragment extends Fragment {

	/**
	 * Indexed by showcaseStep together with showcaseTargets and TUTORIAL_TEXTS, so the three
	 * arrays must keep the same length and order.
	 */
	private static final String[] TUTORIAL_TITLES = { "Compass", "2D / 3D", "Magnetic anomaly" };
	private static final String[] TUTORIAL_TEXTS = {
		"The green dial points to true north and the yellow one (M) to magnetic north. The arc between them is the declination from the World Magnetic Model, the bubble shows how level the phone is.",
		"Switches between the compass and a 3D view of the magnetic field along the phone's axes. Back returns to the previous view.",
		"Compares the field your phone measures with the World Magnetic Model: the mark moves toward red as they differ by up to 50 %."
	};
	
	private View compass2D;
	private View compass3D;
	private ImageButton dimensionButton;
	private CompassView compassView;
	private TextView degreeTextView;
	/**
	 * False on a new fragment, so it opens on the 2D compass; as a field it outlives the view,
	 * which is what lets onCreateView restore it.
	 */
	private boolean showing3D = false;
	
	private ShowcaseView showcaseView;
	private View[] showcaseTargets;
	private int showcaseStep;
	
	/**
	 * Bound to the looper of the thread that creates the fragment, so headingUpdater runs there
	 * and can touch the label.
	 */
	private final Handler handler = new Handler();
	// Shows the compass's true heading ten times a second while the tab is resumed
	private final Runnable headingUpdater = new Runnable() {
		@Override
		public void run() {
			// Adding 360 before the modulo maps small negative headings into 0 to 359: -0.6 rounds
			// to -1 and gives 359, while 359.6 rounds to 360 and gives 0.
			int heading = (Math.round(compassView.getCurrentTrueHeading()) + 360) % 360;
			degreeTextView.setText(heading + "°");
			// Re-posts itself; onPause removes the pending post, which is the only thing that ends
			// the loop.
			handler.postDelayed(this, 100);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment gets no onPrepareOptionsMenu or onOptionsItemSelected calls.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		getActivity().getActionBar().setTitle(getString(R.string.compass_fragment_title));
		// Clears whatever the previous tab put there, so repeated prepares replace the compass
		// items instead of adding them again.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.compass_menu, menu);
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.help_button) {
			showHelp();
		} else if (id == R.id.tutorial_button) {
			startTutorial();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.compass_fragment, null);
		
		compass2D = v.findViewById(R.id.compass_view_2D);
		compass3D = v.findViewById(R.id.compass_view_3D);
		compassView = (CompassView) v.findViewById(R.id.compass_view);
		degreeTextView = (TextView) v.findViewById(R.id.degree_text_view);
		
		final SphereView sphereView = (SphereView) v.findViewById(R.id.sphere_view);
		Button resetButton = (Button) v.findViewById(R.id.reset_sphere_button);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sphereView.resetAngles();
			}
		});
		
		// measured total field against the model's, 0.5 when they agree
		ArcMeasureView anomalyArc = (ArcMeasureView) v.findViewById(R.id.magnetic_anomaly_arc);
		anomalyArc.makeMagneticAnomaly();
		anomalyArc.setMainLabel("Magnetic anomaly");
		anomalyArc.setLowerLabel("-50%");
		anomalyArc.setUpperLabel("+50%");
		anomalyArc.setZeroPositionMark(true);
		
		dimensionButton = (ImageButton) v.findViewById(R.id.compass_dimension_button);
		dimensionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				compassDimensionButtonToggle();
				// the back button undoes the toggle
				Settings.prevActions.add("CompassToggle");
			}
		});
		
		// a recreated view keeps the dimension chosen before
		showDimension();
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Starts the heading loop at once; paired with the removal in onPause so only one loop
		// runs per resume.
		handler.post(headingUpdater);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(headingUpdater);
	}
	
	/**
	 * Switches between the 2D compass and the 3D sphere.
	 */
	public void compassDimensionButtonToggle() {
		showing3D = !showing3D;
		showDimension();
	}
	
	private void showDimension() {
		// Exactly one of the two containers is visible at a time.
		compass2D.setVisibility(showing3D ? View.GONE : View.VISIBLE);
		compass3D.setVisibility(showing3D ? View.VISIBLE : View.GONE);
		// the button shows the dimension it switches to
		dimensionButton.setImageResource(showing3D ? R.drawable.ic_action_2d : R.drawable.ic_action_3d);
	}
	
	/**
	 * Returns the tutorial while it exists, else null.
	 */
	public ShowcaseView getShowcaseView() {
		return showcaseView;
	}
	
	/**
	 * Steps the tutorial back one target, and hides it at the first.
	 */
	public void goBackShowcase() {
		// Precondition: a tutorial is showing, as getShowcaseView reports. Hiding at step 0 ends
		// in onShowcaseViewDidHide, which clears showcaseView.
		if (showcaseStep == 0) {
			showcaseView.hide();
		} else {
			showcaseStep--;
			showShowcaseStep();
		}
	}
	
	private void startTutorial() {
		// A tutorial already on screen is left alone instead of building a second overlay.
		if (showcaseView != null) return;
		showcaseStep = 0;
		// in 3D the sphere stands where the compass is
		showcaseTargets = new View[] { showing3D ? compass3D : compassView, dimensionButton,
				getView().findViewById(R.id.magnetic_anomaly_arc) };
		
		// The builder shows step 0; the click listener advances with showShowcaseStep and hides
		// after the last target.
		showcaseView = new ShowcaseView.Builder(getActivity())
				.withMaterialShowcase()
				.setTarget(new ViewTarget(showcaseTargets[0]))
				.setContentTitle(TUTORIAL_TITLES[0])
				.setContentText(TUTORIAL_TEXTS[0])
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (showcaseStep == showcaseTargets.length - 1) {
							showcaseView.hide();
						} else {
							showcaseStep++;
							showShowcaseStep();
						}
					}
				})
				.setShowcaseEventListener(new SimpleShowcaseEventListener() {
					@Override
					public void onShowcaseViewDidHide(ShowcaseView view) {
						// a second back press while it fades out hides it twice
						if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
						// Cleared so startTutorial can build a new tutorial and the host sees
						// through getShowcaseView that none is showing.
						showcaseView = null;
					}
				})
				.build();
		// Step 0 is never the last of three, so it starts as Next; showShowcaseStep switches to
		// Done on the last step.
		showcaseView.setButtonText("Next");
	}
	
	private void showShowcaseStep() {
		showcaseView.setShowcase(new ViewTarget(showcaseTargets[showcaseStep]), true);
		showcaseView.setContentTitle(TUTORIAL_TITLES[showcaseStep]);
		showcaseView.setContentText(TUTORIAL_TEXTS[showcaseStep]);
		showcaseView.setButtonText(showcaseStep == showcaseTargets.length - 1 ? "Done" : "Next");
	}
	
	private void showHelp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The one-argument Html.fromHtml is deprecated from API 24, which takes the mode flag
		// instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			builder.setMessage(Html.fromHtml(getString(R.string.compass_helpmessage), Html.FROM_HTML_MODE_LEGACY));
		else
			builder.setMessage(Html.fromHtml(getString(R.string.compass_helpmessage)));
		builder.setTitle(getString(R.string.help))
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		
		AlertDialog alert = builder.create();
		alert.show();
		
		// button1 is the positive Ok button; it exists only after show() has built the dialog's
		// views, hence the lookup here.
		TextView okButton = (TextView) alert.findViewById(android.R.id.button1);
		okButton.setTextSize(22);
		okButton.setTextColor(getResources().getColor(R.color.light_blue));
	}
}

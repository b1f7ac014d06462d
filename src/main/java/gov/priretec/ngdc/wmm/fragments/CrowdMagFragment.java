/*
 * Shows a web map in a WebView, a survey banner that appears after enough app resumes, and a
 * status dialog that summarizes the user's contribution levels. onCreateView builds the layout and
 * wires the banner; onResume decides whether the banner shows and refreshes the dialog if it is
 * open. showMyStatus builds the dialog and its statusView once, then on each call shows the
 * dialog, starts ReportingService.report and refreshes the counts right away and again when the
 * report's handler receives a message. updateStatusData reads three status pairs from the
 * DatabaseHandler singleton into statusView, and the Share button renders part of that view to a
 * PNG and sends it. Because statusView is only created in showMyStatus, updateStatusData and
 * getShareImage depend on it having run first.
 */
package gov.priretec.ngdc.wmm.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import gov.priretec.ngdc.wmm.crowdmag.util.DatabaseHandler;
import gov.priretec.ngdc.wmm.crowdmag.util.DatabaseHandler.MagtivityPoints;
import gov.priretec.ngdc.wmm.crowdmag.util.DatabaseHandler.NumOfPoints;
import gov.priretec.ngdc.wmm.crowdmag.util.DatabaseHandler.StatusItem;
import gov.priretec.ngdc.wmm.crowdmag.util.DatabaseHandler.UniquePoints;
import gov.priretec.ngdc.wmm.crowdmag.util.ReportingService;
import gov.priretec.ngdc.wmm2.R;
import gov.priretec.ngdc.wmm2.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** 
 * This class serves the CrowdMag Fragment
 *
 */


public class CrowdMagFragment extends Fragment {
	
	/**
	 * Map page loaded into the web view when it is first created; refresh reloads whatever page is
	 * current.
	 */
	private final static String WEBSITE_URL = "https://maps.example/apps/instant/slider/index.html?appid=YOUR_APP_ID";
	/**
	 * Kept across view recreation, so a second onCreateView moves this same web view into the new
	 * layout instead of loading the map again.
	 */
	private WebView webView;
	/**
	 * Created on the first showMyStatus call and reused afterwards; onResume refreshes its counts
	 * only while it is showing.
	 */
	private AlertDialog statusDialog;
	/**
	 * Content view of statusDialog; updateStatusData and getShareImage both look up their views
	 * inside it.
	 */
	private View statusView;
	private RelativeLayout bannerLayout;
	
	private View v;
	
	/**
	 *  Enables the options menu for this fragment
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}
	  
	/**
	 * Inflates options menu
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	    MenuInflater inflater = this.getActivity().getMenuInflater();
	    // Removes every item already in the menu, so after inflation it holds only this fragment's
	    // menu plus anything the superclass call adds.
	    menu.clear();
	    
		this.getActivity().getActionBar().setTitle(this.getString(R.string.crowdmag_fragment_title));
	    inflater.inflate(R.menu.crowdmag_menu, menu);
	    	    
	    super.onPrepareOptionsMenu(menu);
	  }
	
	/**
	 * Handles options menu selections.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	    
		int selectId = item.getItemId();
	    // Only the refresh and status items are handled here; any other id goes to the superclass
	    // and its result is returned.
	    if (selectId == R.id.refresh_button) {
	    	refresh();
	    } else if (selectId == R.id.my_status_button) {
	    	showMyStatus();
	    } else {
	    	return super.onOptionsItemSelected(item);
	    }
	    return false;
	}
  
	/**
	 * Creates the UI: the map web view and the survey banner.
	 * Reuses the existing web view when the view is recreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.v = LayoutInflater.from(getActivity())
				.inflate(R.layout.crowdmag_fragment, null);
		// First creation: the web view comes from the inflated layout, gets JavaScript enabled and
		// starts loading the map.
		if(this.webView == null){
			webView = new WebView(getActivity());
			
			webView = this.v.findViewById(R.id.webView);
			webView.loadUrl(WEBSITE_URL);
			webView.setWebViewClient(new WebViewClient());
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			// Replaces the plain client set just above. The view is hidden while a page loads and
			// shown when it finishes; a load error only shows a toast, and visibility is still
			// left to onPageFinished.
			webView.setWebViewClient(new WebViewClient(){
				

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					webView.setVisibility(View.GONE);
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					webView.setVisibility(View.VISIBLE);
				}
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					Toast.makeText(getActivity(), "Failed to load map!", Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			// Later creation: the kept web view is detached by clearing all children of its old
			// parent, then it takes the place of the new layout's own web view, so the loaded page
			// is kept.
			ViewGroup parentViewGroup = (ViewGroup)webView.getParent();
			if (parentViewGroup != null) {
				parentViewGroup.removeAllViews();
			}
			((ViewGroup)this.v).removeView(this.v.findViewById(R.id.webView));
			((ViewGroup)this.v).addView(webView);
		}
		// An intent extra status_notify set to true opens the status dialog once; resetting it on
		// the activity's intent stops a recreated view from opening it again.
		Bundle bundle = getActivity().getIntent().getExtras();
		if (bundle != null) {
			if (bundle.getBoolean("status_notify")) {
				showMyStatus();
				getActivity().getIntent().putExtra("status_notify", false);
			}
		}
		
		bannerLayout = this.v.findViewById(R.id.banner_layout);
		// Tapping the banner opens the survey in a browser and moves the threshold 1000000 resumes
		// ahead of the current count, so the check in onResume stays false from then on.
		bannerLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				bannerLayout.setVisibility(View.GONE);
				//Hide the new survey alert
				FragmentTabHost tabs = (FragmentTabHost)getActivity().findViewById(android.R.id.tabhost);
				TabWidget tabWidget = tabs.getTabWidget();
				// Index 3 of the host's tab widget is taken as the survey tab; its
				// tab_notification badge is hidden together with the banner.
				View surveyTab = tabWidget.getChildAt(3);
				View iv = surveyTab.findViewById(R.id.tab_notification);
				iv.setVisibility(View.GONE);
				//Launch survey form
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://survey.example/feedback"));
				startActivity(browserIntent);
				Settings.numberOfTimesNeededToShowSurvey = Settings.numberOfTimesAppResumed + 1000000;
		    }
		});
		Button dismissButton = this.v.findViewById(R.id.banner_close_button);
		dismissButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				bannerLayout.setVisibility(View.GONE);
				//Hide the new survey alert
				FragmentTabHost tabs = (FragmentTabHost)getActivity().findViewById(android.R.id.tabhost);
				TabWidget tabWidget = tabs.getTabWidget();
				View surveyTab = tabWidget.getChildAt(3);
				View iv = surveyTab.findViewById(R.id.tab_notification);
				iv.setVisibility(View.GONE);
				// Closing the banner without opening the survey shows it again after 5 more
				// resumes: with a resume count of 12 the threshold becomes 17, and the banner
				// returns once the count reaches 17.
				Settings.numberOfTimesNeededToShowSurvey = Settings.numberOfTimesAppResumed + 5;
		    }
		});
		return this.v;
	}
	
	/**
	 * Reloads the map.
	 */
	private void refresh(){
		webView.reload();
	}
	
	public void onResume(){
		super.onResume();
		// Brings the counts up to date when the fragment resumes while the dialog is still open.
		if(statusDialog != null && statusDialog.isShowing()) {
			updateStatusData();
		}
		// The banner is shown once the resume count reaches the threshold; bringToFront raises it
		// above the web view, which may have been added at the end of the layout.
		if(Settings.numberOfTimesAppResumed >= Settings.numberOfTimesNeededToShowSurvey) {
			bannerLayout.setVisibility(View.VISIBLE);
			bannerLayout.bringToFront();
		} else {
			bannerLayout.setVisibility(View.GONE);
		}
	}
	
	private void showMyStatus() {
		// Only on the first call are statusView, the three label handlers and the dialog built;
		// later calls skip straight to showing the existing dialog.
		if (statusDialog == null) {
			statusView = LayoutInflater.from(getActivity()).inflate(R.layout.mystatus, null);
			
    		final Activity activity = getActivity();
    		TextView pointsLabel = (TextView)statusView.findViewById(R.id.num_of_points_label);
    		// Each of the three labels opens a dialog that lists every level of its enum with the
    		// required score. The level DatabaseHandler reports as current is marked by identity
    		// comparison, so a null current level marks no line.
    		pointsLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					
					StringBuilder str = new StringBuilder("Point Requirements\n");
		    		NumOfPoints[] numOfPointsStatus = NumOfPoints.values();
		    		StatusItem currentStatus = DatabaseHandler.getInstance(activity).getNumOfPointsStatusInfo().first;
		    		for (StatusItem status : numOfPointsStatus) {
		    			str.append(status.getTitle() + " status: " + status.getRequiredScore());
		    			if (currentStatus == status) {
		    				str.append(" <-I'm here!");
		    			}
		    			str.append("\n");
		    		}
		    		
					builder.setMessage(str.toString())
							.setTitle("Lifetime contribution to NOAA")
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								});
					
					AlertDialog myPointsDialog = builder.create();
					myPointsDialog.show();
					// button1 is the positive button, which can only be found after show() has
					// built the dialog, so it is styled here.
					TextView okay =(TextView) myPointsDialog.findViewById(android.R.id.button1);
					okay.setTextSize(22);
					okay.setTextColor(getResources().getColor(R.color.light_blue));

				}
    		});
    		
    		
    		TextView uniqLocLabel = (TextView)statusView.findViewById(R.id.uniq_loc_label);
    		uniqLocLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					
					StringBuilder str = new StringBuilder("Point Requirements\n");
					UniquePoints[] uniquePoints = UniquePoints.values();
		    		StatusItem currentStatus = DatabaseHandler.getInstance(activity).getUniqueLocationStatusInfo().first;
		    		for (StatusItem status : uniquePoints) {
		    			str.append(status.getTitle() + " status: " + status.getRequiredScore());
		    			if (currentStatus == status) {
		    				str.append(" <-I'm here!");
		    			}
		    			str.append("\n");
		    		}
		    		
					builder.setMessage(str.toString())
							.setTitle("Number of unique quarter degree grid cells covered")
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								});
					
					AlertDialog uniquePointsDialog = builder.create();
					uniquePointsDialog.show();
					TextView okay =(TextView) uniquePointsDialog.findViewById(android.R.id.button1);				
					okay.setTextSize(22);
					okay.setTextColor(getResources().getColor(R.color.light_blue));
				}
    		});
    		
    		TextView magtivityStatusLabel = (TextView)statusView.findViewById(R.id.magtivity_status_label);
    		magtivityStatusLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					
					StringBuilder str = new StringBuilder("Point Requirements\n");
					MagtivityPoints[] magtivityStatus = MagtivityPoints.values();
		    		StatusItem currentStatus = DatabaseHandler.getInstance(activity).getMagtivityStatusInfo().first;
		    		for (StatusItem status : magtivityStatus) {
		    			str.append(status.getTitle() + " status: " + status.getRequiredScore());
		    			if (currentStatus == status) {
		    				str.append(" <-I'm here!");
		    			}
		    			str.append("\n");
		    		}
		    		
					builder.setMessage(str.toString())
							.setTitle("Lifetime Magtivites sent to NOAA (>= 10 points)")
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								});
					
					AlertDialog magtivityDialog = builder.create();
					magtivityDialog.show();
					TextView okay =(TextView) magtivityDialog.findViewById(android.R.id.button1);
					okay.setTextSize(22);
					okay.setTextColor(getResources().getColor(R.color.light_blue));
				}
    		});
    		
			// Ok cancels the dialog, while setCancelable(false) stops the back key and outside
			// touches from closing it. Share has no listener here, because one is attached
			// straight to the button below.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
			builder.setView(statusView)
					.setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						})
						.setNegativeButton("Share", null);		
			
			statusDialog = builder.create();
			// Build the dialog's views now so its buttons can be styled before it is shown
			statusDialog.create();
			TextView okay =(TextView) statusDialog.findViewById(android.R.id.button1);
			okay.setTextSize(22);
			okay.setTextColor(getResources().getColor(R.color.light_blue));
			TextView share =(TextView) statusDialog.findViewById(android.R.id.button2);
			share.setTextSize(22);
			share.setTextColor(getResources().getColor(R.color.light_blue));
	    	
	    	// Setting the listener on the button itself replaces the dialog's default handling, so
	    	// Share leaves the dialog open. It overwrites CrowdMagStatus.png in the external cache
	    	// and sends the text with a FileProvider content URI; an IOException shows a toast and
	    	// no chooser opens.
	    	statusDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View view) {
	    			try {		    				
						Intent share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, "Woohoo\u2026 Fun to be part of magnetic mapping ! #CrowdMagApp. http://share.example/status");
						Bitmap bm = getShareImage();
						File imgFile = new File(getActivity().getExternalCacheDir().getAbsolutePath(), "CrowdMagStatus.png");
						try (FileOutputStream fOut = new FileOutputStream(imgFile)) {
							bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
							fOut.flush();
						}
						share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "gov.priretec.ngdc.wmm2", imgFile));
						startActivity(Intent.createChooser(share, "Share via"));
					} catch (IOException e) {
						Toast.makeText(getActivity(), "Error saving image file", Toast.LENGTH_LONG).show();
					}
	    		}
	    	});
		}
		statusDialog.show();
		// The handler is bound to the main looper, so the refresh it triggers updates views on the
		// UI thread whatever thread the report finishes on.
		ReportingService.report(getActivity(), new Handler(getActivity().getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				updateStatusData();
			}
		});
		// Shows the stored counts at once, without waiting for the report to finish.
		updateStatusData();
	}
	
	/**
	 * Fills the points, unique-location and magtivity rows, each as a label and image pair.
	 */
	private void updateStatusData() {
		DatabaseHandler db = DatabaseHandler.getInstance(getActivity());
    	
	   	TextView pointsLabel = (TextView)statusView.findViewById(R.id.num_of_points_label);
	   	ImageView pointsImage = (ImageView)statusView.findViewById(R.id.num_of_points_image);
    	updateStatusData(pointsLabel, pointsImage, db.getNumOfPointsStatusInfo());   
	    
    	TextView uniqLocLabel = (TextView)statusView.findViewById(R.id.uniq_loc_label);
	   	ImageView uniqLocImage = (ImageView)statusView.findViewById(R.id.uniq_loc_image);
    	updateStatusData(uniqLocLabel, uniqLocImage,db.getUniqueLocationStatusInfo());   
		
    	TextView magtivityStatusLabel = (TextView)statusView.findViewById(R.id.magtivity_status_label);
	   	ImageView magtivityStatusImage = (ImageView)statusView.findViewById(R.id.magtivity_status_image);
    	updateStatusData(magtivityStatusLabel, magtivityStatusImage,db.getMagtivityStatusInfo());
	}   
	
	private void updateStatusData(TextView label, ImageView imageView, Pair<StatusItem, Integer> statusInfoPair) {
    	
		// Keeps the label text up to its first colon and appends the new count, so "Points: 12"
		// becomes "Points: 15" when the pair's second value is 15. The label text must contain a
		// colon, or substring gets an index of -1 and throws.
		String labelText = label.getText().toString();
		labelText = labelText.substring(0, labelText.indexOf(':'));	    
    	label.setText(labelText  + ": " + statusInfoPair.second);
    	
    	StatusItem statusItem = statusInfoPair.first;
		// No status level reached yet shows the placeholder image.
		if (statusItem == null) {
			imageView.setImageResource(R.drawable.ic_placeholder);
		} else {
		    int imageResourceId = statusItem.getDrawable();
		    // only replace and animate the image when the status has changed
		    if (imageView.getTag() == null || imageResourceId != (Integer)imageView.getTag()) {
			    imageView.setImageResource(imageResourceId);
			    Animation dropInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.drop_in);
			    imageView.startAnimation(dropInAnimation);
			    imageView.setTag(imageResourceId);
		    }
		}
    }
	
	/**
	 * Draws share_image_view at its current laid-out size into an ARGB_8888 bitmap, with the
	 * background drawable first (or plain white if there is none) and then the view itself. The
	 * view must already have a nonzero size, which holds once the dialog has been shown.
	 */
	private Bitmap getShareImage() {
		View statusImageView = statusView.findViewById(R.id.share_image_view);
	    
		ByteArrayOutputStream bao = new ByteArrayOutputStream(); 
	    Bitmap obm = Bitmap.createBitmap(statusImageView.getWidth(), statusImageView.getHeight(), Bitmap.Config.ARGB_8888); 
	    Canvas canvas = new Canvas(obm); 
	    Drawable bgDrawable = statusImageView.getBackground();
	    if (bgDrawable!=null) {  
	        bgDrawable.draw(canvas);
	    } else {  
	        canvas.drawColor(Color.WHITE);
	    }
	    statusImageView.draw(canvas);
	    obm.compress(Bitmap.CompressFormat.JPEG, 100, bao); 

    	// The Share handler compresses this bitmap itself as PNG into the cache file.
    	return obm;
	}
}

/*
 * Hosts the app's five tab fragments in a FragmentTabHost and ties them to shared singletons for
 * sensors, alarms, reporting and the database. Each tab switch pushes the tab being left onto the
 * static Settings.prevActions list. The back handler pops that list to undo tab switches or in-tab
 * toggles, and sends the task to the background once the list is empty. onResume and onPause pair
 * the start and stop of sensor updates, the time ticker and calibration monitoring. A refresh
 * message from the alarm rebuilds the current tab by switching away and back, and a picked backup
 * file is decrypted in onActivityResult and replaces the stored data section by section.
 */
package gov.priretec.ngdc.wmm2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

import com.github.amlcurran.showcaseview.ShowcaseView;

import gov.priretec.ngdc.wmm.crowdmag.util.AirPortHashMap;
import gov.priretec.ngdc.wmm.crowdmag.util.AlarmHandler;
import gov.priretec.ngdc.wmm.crowdmag.util.DatabaseHandler;
import gov.priretec.ngdc.wmm.crowdmag.util.GreatCircleCalculator;
import gov.priretec.ngdc.wmm.crowdmag.util.ReportingService;
import gov.priretec.ngdc.wmm.fragments.CompassFragment;
import gov.priretec.ngdc.wmm.fragments.CrowdMagFragment;
import gov.priretec.ngdc.wmm.fragments.MyDataFragment;
import gov.priretec.ngdc.wmm.fragments.SettingsFragment;
import gov.priretec.ngdc.wmm.fragments.WMMFragment;
import gov.priretec.ngdc.wmm.util.MagneticTimeTask;
import gov.priretec.ngdc.wmm.util.SensorsHandler;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class MainActivity extends FragmentActivity {

	/**
	 * Created in setupTabs from the layout's tabhost id; every handler below assumes setupTabs has
	 * already run in onCreate.
	 */
	private FragmentTabHost mTabHost;
	/**
	 * Set when the alarm asks for a refresh while the activity is in the background; onResume then
	 * does the deferred tab switch and clears it.
	 */
	private boolean triedToRefreshViews = false;
	private MagneticTimeTask timeTask;
	/**
	 * Tag of the tab on screen as the tab-change listener last saw it; the listener compares it
	 * with the new tag, so reselecting a tab adds nothing to the back history.
	 */
	String lastTabTag;
	
	/**
	 * Static so the refresh handler can read it; true between onResume and onPause.
	 */
	public static boolean inForeground;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AirPortHashMap.initializeIfNeeded(this);
        
        // On Android 11+ (API 30) draw black system bars and pad the content by their insets
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Window window = getWindow();

            // Draw the system bar backgrounds
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.BLACK);
            window.setDecorFitsSystemWindows(true);
            window.setStatusBarColor(Color.BLACK);

            // Pad the content by the system bar insets
            View rootView = findViewById(android.R.id.content);
            // The insets are returned unconsumed after padding, so child views still receive them;
            // for example, a 24 px status bar and a 48 px navigation bar give a top padding of 24
            // and a bottom padding of 48.
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
                int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
                int bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                int left = insets.getInsets(WindowInsetsCompat.Type.systemBars()).left;
                int right = insets.getInsets(WindowInsetsCompat.Type.systemBars()).right;

                v.setPadding(left, top, right, bottom);

                return insets;
            });
        }
        
        // The layout must be set before setupTabs, which looks up the tab host inside it.
        setContentView(R.layout.main_activity);
        
        
        setupTabs();

        /* Display the time on the action bar */
        Handler timeHandler = new Handler(getMainLooper()) {
        	@Override
        	public void handleMessage(Message msg) {
        		// Each message from the time task carries the subtitle text in obj; the handler
        		// runs on the main looper, so the action bar is touched only on the UI thread.
        		getActionBar().setSubtitle((CharSequence)msg.obj);
        	}
        };
        // Created here, but started in onResume and stopped in onPause.
        timeTask = new MagneticTimeTask(this, 1, timeHandler);

        
        
        
        /* Display welcome alerts */
        if (Settings.firstTimeOpenningApp) displayFirstTimePopups();
        
        
        
        /* Location spoofing detection */
        final SensorsHandler sh = SensorsHandler.getInstance(this);
        final MainActivity activity = this;
        AlarmHandler ah = AlarmHandler.getInstance(this);
        // Only while the alarm is up is the spoofing check posted to the main thread, after a
        // delay rather than during onCreate.
        if (ah.isAlarmUp()) {
        	final Handler handler = new Handler(Looper.getMainLooper());
        	handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sh.displayLocationSpoofingAlertIfNeeded(activity, true);
				}
			}, 3400);
        }
       
        
        // OnBackPressedCallback
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back presses are handled in priority order: an open showcase steps back first,
                // then an open MyData overlay closes, then the history is undone, and only an
                // empty history sends the task to the background. FragmentTabHost registers each
                // fragment under its tab tag, so this lookup finds the fragment of the visible
                // tab.
                final String CurrentTabTag = mTabHost.getCurrentTabTag();
                final Fragment currentTabFragement = getSupportFragmentManager().findFragmentByTag(CurrentTabTag);
                
                if (currentTabFragement instanceof CompassFragment) {
                	CompassFragment compassFragment = (CompassFragment)currentTabFragement;
                	ShowcaseView showcaseView = compassFragment.getShowcaseView();
            		if (showcaseView != null && showcaseView.isShowing()) {
            			compassFragment.goBackShowcase();
            			return;
            		}
                }
                
                if (currentTabFragement instanceof MyDataFragment) {
                	MyDataFragment fragment = (MyDataFragment)currentTabFragement;
                	if (fragment.isLayoutViewShowing()) {
                		if (fragment.isPauseLayoutViewShowing()) {
                			// The alarm is updated before the pause overlay closes; ah is the
                			// instance fetched in onCreate.
                			ah.updateAlarm();
                		}
                		fragment.dismissLayoutView();
                		return;
                	}
                }

                if (Settings.prevActions.isEmpty()) {
                    // moveTaskToBack keeps the activity alive instead of finishing it.
                    moveTaskToBack(true);
                    return;
                }

                // An entry is either a toggle marker or a tab tag. A toggle is undone only if its
                // fragment is the one on screen; otherwise the entry is simply dropped.
                String prevAction = Settings.prevActions.remove(Settings.prevActions.size()-1);
                if (prevAction.equals("CompassToggle")) {
                    if (currentTabFragement instanceof CompassFragment)
                        ((CompassFragment)currentTabFragement).compassDimensionButtonToggle();

                } else if (prevAction.equals("FormatToggle")) {
                	if (currentTabFragement instanceof MyDataFragment)
                		((MyDataFragment)currentTabFragement).toggleFormat();

                } else {
                    // Switching tabs fires the tab-change listener, which pushes the tab being
                    // left, and the posted removal drops that entry so going back does not grow
                    // the history. For example, on tab B with history [A], the pop leaves [], the
                    // switch adds B, and the removal leaves [].
                    mTabHost.setCurrentTabByTag(prevAction);
                    (new Handler(Looper.getMainLooper())).post(
                		() -> Settings.prevActions.remove(Settings.prevActions.size()-1)
                	);
                }
            }
            
        });
    }
	
	
	private void setupTabs() {
		
		mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		// Fragments are placed in the realtabcontent container.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		mTabHost.setBackgroundColor(Color.BLACK);
		
		
		/* Add tabs */
		addTab(getString(R.string.mydata_fragment_title), getString(R.string.mydata_fragment_title), R.drawable.ic_action_storage, MyDataFragment.class);
		// The order in which tabs are added fixes their indexes: 0 MyData, 1 Compass, 2 WMM, 3
		// CrowdMag, 4 Settings. onResume relies on index 2 for the refresh switch and on index 3
		// for the survey badge.
		addTab(getString(R.string.compass_fragment_title), getString(R.string.compass_fragment_title), R.drawable.ic_action_compass, CompassFragment.class);
		// Only the WMM tab uses different strings for its title and its tag.
		addTab(getString(R.string.wmm_tab_title), getString(R.string.wmm_fragment_title), R.drawable.ic_globe, WMMFragment.class);
		addTab(getString(R.string.crowdmag_fragment_title), getString(R.string.crowdmag_fragment_title), R.drawable.ic_action_group, CrowdMagFragment.class);
		addTab(getString(R.string.settings_fragment_title), getString(R.string.settings_fragment_title), R.drawable.ic_action_settings, SettingsFragment.class);

		
		/* Pre-initialize tab */
		lastTabTag = getString(R.string.mydata_fragment_title);

		
		// lastTabTag starts at MyData, the first tab added and therefore the first one shown, so
		// the first switch records the right tab.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (lastTabTag.equals(tabId)) return;
				Settings.prevActions.add(lastTabTag);
				lastTabTag = tabId;
			}
		});
		
	}
	
	/**
	 * The key is both the visible title and the fragment's "key" argument, while the tag
	 * identifies the tab for switching, fragment lookup and the back history.
	 */
	private void addTab(String key, String tag, int imgResID, Class<?> c) {
		Bundle args = new Bundle();
		args.putString("key", key);
		
		TabHost.TabSpec mSpec = mTabHost.newTabSpec(tag);
		
		/* Get the layout for the tab first, using the tab indicator layout XML file */
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
		/* And then set details of the new tab */
		TextView title = (TextView) tabIndicator.findViewById(R.id.tab_title);
		title.setText(key);
		ImageView image = (ImageView) tabIndicator.findViewById(R.id.tab_icon);
		image.setImageResource(imgResID);
		
		mSpec.setIndicator(tabIndicator);
		
		// The tab host creates the fragment class when the tab is first shown, passing args as its
		// arguments.
		mTabHost.addTab(mSpec, c, args);
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		// Settings is written out on every pause.
		Settings.save();

		SensorsHandler sensorsHandler = SensorsHandler.getInstance(this);

		AlarmHandler ah = AlarmHandler.getInstance(this);
		// While the alarm is up, sensor updates keep running after the activity leaves the screen;
		// otherwise they stop until onResume restarts them.
		if (!ah.isAlarmUp()) sensorsHandler.stopUpdates();
		
		// Open alerts are dismissed so none stays on screen over a paused activity.
		sensorsHandler.dismissLocationAlertIfNeeded();
		sensorsHandler.dismissBatterySavingAlertIfNeeded();
		sensorsHandler.dismissLocationSpoofingAlertIfNeeded();
		sensorsHandler.stopMonitoringCalibrationAlert();
		timeTask.stop();
		// Pending data is reported on both pause and resume.
		ReportingService.report(this);
		// Once this is false, a refresh message that arrives is deferred through
		// triedToRefreshViews.
		inForeground = false;
	}
	
	
	@Override
    public void onStart() {
		super.onStart();
		
		// On first launch the welcome dialog asks for location instead, so this check waits until
		// that dialog has been dismissed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		// Check for permissions
            if (!Settings.firstTimeOpenningApp && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) 
            		!= PackageManager.PERMISSION_GRANTED) {
            	// Request code 1 matches the only case handled in onRequestPermissionsResult.
            	ApiCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 1);
            }
    	}		
	}
	
	
	@Override
	public void onResume() {
		super.onResume();

		// Counts every resume; the count is compared below with the survey threshold.
		Settings.numberOfTimesAppResumed++;
		
		SensorsHandler sh = SensorsHandler.getInstance(this);
		sh.startUpdates();
		
		// Calibration monitoring starts here only after the first-run flow is done; on the first
		// run, the welcome dialog's cancel listener starts it.
		if (!Settings.firstTimeOpenningApp) sh.startMonitoringCalibrationAlert(this);
		timeTask.start();
		inForeground = true;

		/* Report any data not sent yet */
		ReportingService.report(this);

		
		AlarmHandler ah = AlarmHandler.getInstance(this);
		// The listener is replaced on each resume, so it always acts on this activity's tab host.
		ah.setRefreshListener(new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Outside the foreground, the switch is deferred by setting the flag for the next
				// onResume.
				if (inForeground) {
					// Switch tabs back and forth to rebuild the current tab's views
					int currentTab = mTabHost.getCurrentTab();
					// For example, with three history entries, moving from tab 1 to tab 2 and back
					// adds two entries, and the clear removes indexes 3 to 4. If the current tab
					// is already 2, nothing is added and the clear removes nothing.
					int actions = Settings.prevActions.size();
                    mTabHost.setCurrentTab(2);
                    mTabHost.setCurrentTab(currentTab);
					// The switches are no steps of the user's, so the back history stays as it was
					Settings.prevActions.subList(actions, Settings.prevActions.size()).clear();
				} else
					triedToRefreshViews = true;
			}
		});
		
		// A refresh that arrived while paused is replayed once here.
		if (triedToRefreshViews) {
			int currentTab = mTabHost.getCurrentTab();
            mTabHost.setCurrentTab(2);
            mTabHost.setCurrentTab(currentTab);
			triedToRefreshViews = false;
		}

        // Appear notification above "survey" tab only when survey should appear
        View surveyTab = mTabHost.getTabWidget().getChildAt(3);
        // Child 3 of the tab widget is the CrowdMag tab; the tab_notification view in its
        // indicator shows once the resume count reaches the threshold.
        if (Settings.numberOfTimesAppResumed >= Settings.numberOfTimesNeededToShowSurvey)
            surveyTab.findViewById(R.id.tab_notification).setVisibility(View.VISIBLE);
        else
        	surveyTab.findViewById(R.id.tab_notification).setVisibility(View.GONE);
		
		
		/* Location spoofing detection */
        if (ah.isAlarmUp()) {
        	final MainActivity activity = this;
        	final Handler handler = new Handler(Looper.getMainLooper());
        	// This is the same deferred spoofing check as in onCreate, with a shorter delay.
        	handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sh.displayLocationSpoofingAlertIfNeeded(activity, true);
				}
			}, 1400);
        }
	}
	
	
	private void displayFirstTimePopups() {
		final MainActivity activity = this;
		AlertDialog.Builder alertbuilder = new AlertDialog.Builder(this);
        // Back and outside touches cannot close the dialog. Only Ok closes it, and its cancel()
        // call triggers the cancel listener that ends first-run mode.
        alertbuilder.setTitle("Welcome to CrowdMag").setCancelable(false)
	    	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// Below API 23, permissions are granted at install, so Ok only closes the
                    	// dialog.
                    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							ApiCompat.requestPermissions(MainActivity.this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 1);
						}
                        dialog.cancel();
                    }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                	// Clearing this flag lets onStart and onResume make their permission request
                	// and start calibration monitoring on later runs.
                	Settings.firstTimeOpenningApp = false;
                	SensorsHandler.getInstance(activity).startMonitoringCalibrationAlert(activity);
                }
            });
        // The message is HTML from a string resource; the two-argument fromHtml exists only from
        // API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        	alertbuilder.setMessage(Html.fromHtml(getString(R.string.backgroundreporting_helpmessage), Html.FROM_HTML_MODE_LEGACY));
        else
        	alertbuilder.setMessage(Html.fromHtml(getString(R.string.backgroundreporting_helpmessage)));
        
        AlertDialog alert = alertbuilder.create();
        alert.show();
        
        // Change font size
        TextView textView = (TextView)alert.findViewById(android.R.id.button1);
        textView.setTextSize(22);
        textView.setTextColor(getResources().getColor(R.color.light_blue));
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    switch (requestCode) {
	        case 1: { // If request is cancelled, the result arrays are empty
	            // A grant sets the flag, then rebuilds the current tab by switching to tab 2 and
	            // back.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                // Permission was granted
	            	
	            	Settings.myLocationPremissionChanged = true;
	            	
	            	int currentTab = mTabHost.getCurrentTab();
                    mTabHost.setCurrentTab(2);
                    mTabHost.setCurrentTab(currentTab);
	            }
	            return;
	        }
	    }
	}
	


	// Import data from a backup file
 	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 		super.onActivityResult(requestCode, resultCode, data);

 		// Only the backup picker's result is handled here; other request codes get nothing beyond
 		// the superclass call above.
 		if (requestCode==Settings.IMPORT_BACKUP_CODE) {

 			// A null intent means no file came back, so nothing is cleared.
 			if (data==null) return;

 			try {
 				// The key is the bytes of the configured passphrase. The whole file is read into
 				// memory and decrypted in one doFinal call, and the plain text is decoded with the
 				// platform default charset.
 				SecretKeySpec sks = new SecretKeySpec(Settings.BACKUP_ENCRYPT_PASSPHRASE.getBytes(), "AES");
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, sks);
                InputStream inputStream = getContentResolver().openInputStream(data.getData());
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buf = new byte[16*1024];
                while (true) {
                	int len = inputStream.read(buf, 0, buf.length);
                	if (len==-1) break;
                	outputStream.write(buf, 0, len);
                }
                inputStream.close();
                String text = new String(cipher.doFinal(outputStream.toByteArray()));
	 			
				// The plain text has a validator line, then three sections that each end in a "-"
				// line (data points, activities, status points). After them come a magtivity
				// count, one more line that is skipped, and flight headers that run until an empty
				// line or the end.
				String[] lines = text.split("\n");
				
				// The validator is checked before anything is deleted, so a wrong file leaves the
				// database as it was.
				if (lines.length==0 || !lines[0].equals(Settings.BACKUP_VALIDATOR)) {
					Toast.makeText(this, "Invalid file chosen", Toast.LENGTH_LONG).show();
					return;
				}
				
				int i = 1;
				// nextRunIndex holds the index just after the last "-" seen, and each section
				// starts there.
				int nextRunIndex = 0;
				
				DatabaseHandler dbHandler = DatabaseHandler.getInstance(this);
				dbHandler.clearData();
				dbHandler.clearMyStatus();
				
				// Data point fields are timestamp, latitude, longitude, altitude, accuracy,
				// magnetic x, y, z, and a sent flag.
				for (; i<lines.length; i++) {
					String l = lines[i];
					if (l.equals("-")) {
						nextRunIndex = i+1;
						break;
					} else {
						String[] nums = l.split(",");
					    long timestamp = Long.parseLong(nums[0]);
					    Location loc = new Location("");
					    loc.setLatitude(Float.parseFloat(nums[1]));
					    loc.setLongitude(Float.parseFloat(nums[2]));
					    loc.setAltitude(Float.parseFloat(nums[3]));
					    loc.setAccuracy(Float.parseFloat(nums[4]));
					    SensorsHandler.MagContainer mc = new SensorsHandler.MagContainer();
					    mc.setX(Float.parseFloat(nums[5]));
					    mc.setY(Float.parseFloat(nums[6]));
					    mc.setZ(Float.parseFloat(nums[7]));
					    // The backup writes a point without a location at 0, 0
					    dbHandler.recordData(timestamp, mc, loc.getLatitude() == 0 && loc.getLongitude() == 0 ? null : loc);
					    // A true sent flag marks the point as already sent once it is inserted.
					    if (Boolean.parseBoolean(nums[8]))
							dbHandler.markAsSent(timestamp, false);
					}
				}
				
				// Activity fields are segment name, start time, end time and a sent flag.
				for (i = nextRunIndex; i<lines.length; i++) {
					String l = lines[i];
					if (l.equals("-")) {
						nextRunIndex = i+1;
						break;
					} else {
						String[] nums = l.split(",");
				    	String segmentName = nums[0];
						long startTime = Long.parseLong(nums[1]);
						long endTime = Long.parseLong(nums[2]);
						dbHandler.insertActivity(segmentName, startTime, endTime);
						if (Boolean.parseBoolean(nums[3]))
							dbHandler.setActivityHasSent(segmentName);
					}
				}
				
				// Status fields are latitude, longitude and an integer dim.
				for (i = nextRunIndex; i<lines.length; i++) {
					String l = lines[i];
					if (l.equals("-")) {
						nextRunIndex = i+1;
						break;
					} else {
						String[] nums = l.split(",");
						float latitude = Float.parseFloat(nums[0]);
		            	float longitude = Float.parseFloat(nums[1]);
		            	int dim = Integer.parseInt(nums[2]);
		            	dbHandler.insertStatus(latitude, longitude, dim);
					}
				}
				
				Settings.totalMagtivities = Integer.parseInt(lines[nextRunIndex]);
				
				// Existing flight-mode records are cleared only when at least one header line
				// follows; a backup with none keeps them.
				if (nextRunIndex+2<lines.length) dbHandler.clearFlightModeCompletely();
				for (i = nextRunIndex+2; i<lines.length; i++) {
					String l = lines[i];
					// split drops trailing empty strings, so this stops only at an empty line
					// inside the text.
					if (l.isEmpty()) break;
					
					String[] nums = l.split(",");
					boolean isFlightModeOn = Boolean.parseBoolean(nums[0]);
					long startTime = Long.parseLong(nums[1]);
					long endTime = Long.parseLong(nums[2]);
					String flightNumber = nums[3];
					String departureAirport = nums[4];
					String arrivalAirport = nums[5];
					// The estimate comes from the great-circle calculation between the two
					// airports, unless a seventh field supplies it.
					long estimate = GreatCircleCalculator.calculateApproximateFlightTime(departureAirport, arrivalAirport);
					if (nums.length > 6) estimate = Long.parseLong(nums[6]);
					// Headers with flight mode off keep only their times.
					if (isFlightModeOn)
						dbHandler.insertFlightHeaderWithTimes(flightNumber, departureAirport, arrivalAirport, startTime, endTime, estimate);
					else
						dbHandler.insertNonFlightHeaderWithTimes(startTime, endTime);
					
				}
				
				// The refresh message reaches the listener set in onResume, which rebuilds the
				// current tab at once or after the next resume; the alarm is then stopped.
				AlarmHandler.getInstance(this).sendMessageToRefreshViews();
				AlarmHandler.getInstance(this).stopAlarm();

				Toast.makeText(this, "Data and status are successfully imported", Toast.LENGTH_LONG).show();
				
			} catch (NoSuchAlgorithmException e) {
				// These exceptions all come from opening, reading or decrypting the file, before
				// the database is cleared, so any of them leaves the stored data untouched.
				Toast.makeText(this, "Error importing", Toast.LENGTH_SHORT).show();
			} catch (NoSuchPaddingException e) {
				Toast.makeText(this, "Error importing", Toast.LENGTH_SHORT).show();
			} catch (InvalidKeyException e) {
				Toast.makeText(this, "Error importing", Toast.LENGTH_SHORT).show();
			} catch (BadPaddingException e) {
				Toast.makeText(this, "Error importing", Toast.LENGTH_SHORT).show();
			} catch (IllegalBlockSizeException e) {
				Toast.makeText(this, "Error importing", Toast.LENGTH_SHORT).show();
			} catch (FileNotFoundException e) {
				Toast.makeText(this, "Error importing", Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				Toast.makeText(this, "Error importing", Toast.LENGTH_SHORT).show();
			}
             
	 		return;
 		}
 	}
	
}

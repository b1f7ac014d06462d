/*
 * Builds the settings screen: it inflates a layout and wires three spinners (location, polling
 * rate, network) whose selections write straight into static fields of Settings. It also wires
 * buttons that open web pages, a feedback email, a help dialog, and data-management actions backed
 * by the DatabaseHandler singleton. The export and clear buttons list stored magtivities in a
 * chooser dialog; a pick either writes that magtivity's points as CSV to the external cache
 * directory and shares it through a FileProvider URI, or deletes data. Backup export writes every
 * table as text sections separated by lines holding "-", encrypts the text with a key from
 * Settings, and shares the file. Backup import only confirms and then has the host activity pick a
 * file. onCreate must run before any export, because it configures the date and number formats the
 * exports use.
 */
package gov.priretec.ngdc.wmm.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import gov.priretec.ngdc.wmm.crowdmag.util.AlarmHandler;
import gov.priretec.ngdc.wmm.crowdmag.util.DatabaseHandler;
import gov.priretec.ngdc.wmm.crowdmag.util.DatabaseHandler.ActivityContainer;
import gov.priretec.ngdc.wmm.crowdmag.util.DatabaseHandler.DatabaseContainer;
import gov.priretec.ngdc.wmm.crowdmag.util.DatabaseHandler.FlightHeaderContainer;
import gov.priretec.ngdc.wmm.crowdmag.util.DatabaseHandler.StatusContainer;
import gov.priretec.ngdc.wmm.util.ArrayAdapterWithIcon;
import gov.priretec.ngdc.wmm2.R;
import gov.priretec.ngdc.wmm2.Settings;
import gov.priretec.ngdc.wmm2.Settings.LocationItem;
import gov.priretec.ngdc.wmm2.Settings.NetworkItem;
import gov.priretec.ngdc.wmm2.Settings.PollingRateItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class SettingsFragment extends Fragment {

	/**
	 * Set up in onCreate as GMT "yyyy-MM-dd HH:mm:ss". It is used for both the CSV time column and
	 * the timestamp in exported file names.
	 */
	SimpleDateFormat exportDateFormat;
	/**
	 * Replaced on every call to setPollingRateAdapter. The polling listener reads items from this
	 * field, so it must always be the adapter currently attached to pollSpinner.
	 */
	private ArrayAdapter<PollingRateItem> pollAdapter;
	private Spinner pollSpinner;
    private View pollingLayout;
	
	// latitude/longitude use six decimals, field values two
	private final DecimalFormat sixDecFormatter = new DecimalFormat("#.######");
	/**
	 * Optional '#' digits drop trailing zeros, and rounding uses DecimalFormat's default half-even
	 * mode. For example, 48123.456 becomes "48123.46" and 0.5 stays "0.5".
	 */
	private final DecimalFormat twoDecFormatter = new DecimalFormat("#.##");
	
	/**
	 * Guard for the polling spinner listener. It stays false while the adapter is being swapped,
	 * so the resulting selection callbacks are not treated as user changes and do not reschedule
	 * the alarm.
	 */
	private boolean showPollingRateToast = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the framework never calls onPrepareOptionsMenu for this fragment.
		setHasOptionsMenu(true);
		
		exportDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// GMT keeps the exported times consistent with the "Time (UTC)" column header, whatever
		// the device time zone.
		exportDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance();
		// The decimal separator is forced to '.' because the default locale may use ','. Under
		// such a locale, 52.5 would be written as "52,5", which splits one value into two fields
		// in the comma-separated rows.
		otherSymbols.setDecimalSeparator('.');
		sixDecFormatter.setDecimalFormatSymbols(otherSymbols);
		twoDecFormatter.setDecimalFormatSymbols(otherSymbols);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		getActivity().getActionBar().setTitle(getString(R.string.settings_fragment_title));
		// Clearing the menu removes any items added by the activity or earlier fragments, so the
		// settings screen shows an empty menu.
		menu.clear();
		super.onPrepareOptionsMenu(menu);
	}
	
	private void setPollingRateAdapter() {
		// The guard stays down until the delayed runnable below has restored the selection.
		showPollingRateToast = false;
		
		// set polling options list based on flight mode
		PollingRateItem[] rates = PollingRateItem.values();
		// In flight mode only three rates are offered. QUICK is not one of them, so a stored QUICK
		// is remapped to FASTEST first; otherwise getPosition would return -1 for an item missing
		// from the adapter.
		if(Settings.flightMode(getActivity())) {
			rates = new PollingRateItem[] { PollingRateItem.FASTEST, PollingRateItem.MODERATE, PollingRateItem.SLOW };
			if(Settings.pollingRate == PollingRateItem.QUICK)
				Settings.pollingRate = PollingRateItem.FASTEST;
		}
		
		// Spinner polling rate settings
		pollAdapter = new ArrayAdapter<>(getActivity(),R.layout.spinner_item,rates);
		pollSpinner.setAdapter(pollAdapter);
		// Setting the selection 100 ms later, on the current thread's looper, lets the new adapter
		// settle first. Because the stored rate is re-selected, the listener's comparison with
		// Settings.pollingRate finds no change.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				pollSpinner.setSelection(pollAdapter.getPosition(Settings.pollingRate));
				showPollingRateToast = true;
			}
		},100);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater li = LayoutInflater.from(getActivity());

		// Inflated without a parent, so the returned view is not attached to the container until
		// the framework adds it.
		final View v = li.inflate(R.layout.settings_fragment, null);
		
		// tutorial button
		Button tutorialButton = (Button) v.findViewById(R.id.tutorial_button);
		tutorialButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW)
						.setData(Uri.parse("https://help.example/crowdmag-tutorial"));
				startActivity(intent);
			}
		});
		
		// privacy policy button
		Button privacyPolicyButton = (Button) v.findViewById(R.id.privacy_policy_button);
		privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW)
						.setData(Uri.parse("https://help.example/crowdmag-privacy-policy"));
				startActivity(intent);
			}
		});
		
		// polling interval
        pollingLayout = v.findViewById(R.id.polling_layout);
		
		// Spinner location settings
		final Spinner locSpinner = (Spinner) v.findViewById(R.id.location_spinner);
		// The adapter lists every LocationItem. The spinner still reports its initial selection to
		// the listener, which is ignored because it equals Settings.location.
		final ArrayAdapter<LocationItem> locAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, LocationItem.values());
		locSpinner.setAdapter(locAdapter);
		locSpinner.setSelection(locAdapter.getPosition(Settings.location));
		locSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				LocationItem item = locAdapter.getItem(position);
				// A change is written and toasted only when the picked item differs from the
				// stored one, so re-selecting the current value does nothing.
				if(Settings.location != item) {
					Settings.location = item;
					Toast.makeText(getActivity(), item.getDescription(), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// Spinner polling rate settings
		pollSpinner = (Spinner) v.findViewById(R.id.polling_rate_spinner);
		setPollingRateAdapter();
		pollSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				PollingRateItem item = pollAdapter.getItem(position);
				// Both conditions must hold. This skips re-selection of the current rate and any
				// callback fired while setPollingRateAdapter has the guard down.
				if(Settings.pollingRate != item && showPollingRateToast) {
					Settings.pollingRate = item;
					
					// reschedule a running alarm with the new rate
					final AlarmHandler handler = AlarmHandler.getInstance(getActivity());
					// Only an alarm that is already running is rescheduled, so changing the rate
					// never starts collection by itself.
					if(handler.isAlarmUp())
						handler.updateAlarm();
						
					Toast.makeText(getActivity(), item.getDescription(), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// Network help icon button
		ImageButton imageButton = (ImageButton) v.findViewById(R.id.help_network_button);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Activity activity = getActivity();
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage("Want to take part in our mission to improve geomagnetic models? Opt for the option to automatically share your data with Example University/Example Agency and be a part of this exciting journey - no email attachments necessary!")
				.setTitle("")
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			            dialog.cancel();
			        }
			    })
			    .setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
				
				// The dialog's button views exist only after show(), so the positive button
				// (button1) is styled after the dialog is displayed.
				TextView okButton = (TextView) alert.findViewById(android.R.id.button1);
				okButton.setTextSize(22);
				okButton.setTextColor(getResources().getColor(R.color.light_blue));
			}
		});
		
		// Spinner network settings
		final Spinner netSpinner = (Spinner) v.findViewById(R.id.network_spinner);
		final ArrayAdapter<NetworkItem> netAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, NetworkItem.values());
		netSpinner.setAdapter(netAdapter);
		// The spinner is pre-selected with the stored value, so the first selection callback
		// matches Settings.networkItem and neither writes nor toasts.
		netSpinner.setSelection(netAdapter.getPosition(Settings.networkItem));
		netSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				NetworkItem item = netAdapter.getItem(position);
				if(Settings.networkItem != item) {
					Settings.networkItem = item;
					Toast.makeText(getActivity(), item.getDescription(), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// Feedback button
		Button feedbackButton = (Button) v.findViewById(R.id.feedback_button);
		feedbackButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					// The "message/rfc822" type narrows the chooser to apps that handle email.
					// When no app matches, the catch below shows a toast.
					emailIntent.setType("message/rfc822");
					try {
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@app.example" });
					    emailIntent.putExtra (Intent.EXTRA_SUBJECT, "CrowdMag App Feedback");
					    startActivity(Intent.createChooser(emailIntent, "Choose an email client from..."));
					}
					catch(android.content.ActivityNotFoundException ex) {
					    Toast.makeText(getActivity(), "No email client installed.", Toast.LENGTH_LONG).show();
					}
				}
		});
		
		// Version Number
		Activity activity = getActivity();
		try {
			// The fragment's own package is looked up. If that fails, the trace is printed and the
			// version text keeps whatever the layout defines.
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			TextView version = (TextView) v.findViewById(R.id.version_number_text);
			version.setText("Version: " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		// One handler instance is shared by the export and clear listeners below; the backup
		// export fetches the instance again.
		final DatabaseHandler databaseHandler = DatabaseHandler.getInstance(activity);

		// Export data button
		Button exportButton = (Button) v.findViewById(R.id.export_data_button);
		exportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<ActivityContainer> magtivities = databaseHandler.getActivities();
				// With no magtivities stored, only an informational dialog appears and nothing is
				// exported.
				if(magtivities.isEmpty()) {
					final FragmentActivity activity = getActivity();
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage("No magtivity to show")
					.setTitle("")
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int id) {
				            dialog.cancel();
				        }
				    })
				    .setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});
					
					AlertDialog alert = builder.create();
					alert.show();

					TextView okButton = (TextView) alert.findViewById(android.R.id.button1);
					okButton.setTextSize(22);
					okButton.setTextColor(getResources().getColor(R.color.light_blue));
				}
				else {
					// Select magtivity dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Choose Magtivity");

					List<String> list = new ArrayList<>();
					List<Integer> listIcon = new ArrayList<>();
					for(ActivityContainer magtivity : magtivities) {
						// Each label is "name (count)", and the click handler recovers the name by
						// cutting at the last space. For example, "Walk home (120)" yields "Walk
						// home", so names that contain spaces still work. The icon list runs
						// parallel to the labels, with 0 meaning no icon.
						list.add(magtivity.getSegmentName() + " (" + magtivity.getNumOfData() + ")");
						if(magtivity.isSentToWebApp())
							listIcon.add(R.drawable.ic_noaa);
						else
							listIcon.add(0);
					}
					final ArrayAdapter<String> arrayAdapter = new ArrayAdapterWithIcon(getActivity(), list.toArray(new String[0]), listIcon.toArray(new Integer[0]));
			
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                    dialog.dismiss();
			                }
			        });
					builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                	
			        			String magtivity = arrayAdapter.getItem(which);
			                	String segmentName = magtivity.substring(0, magtivity.lastIndexOf(" "));
			                	// The plot data for the chosen segment provides the rows for the
			                	// CSV file.
			                	List<DatabaseContainer> magtivityData = databaseHandler.getPlotData(segmentName, false, false);
								
								StringBuilder exportText = new StringBuilder("Time (UTC),Latitude (deg),Longitude (deg), Total Field (nT), Horizontal Component (nT), Vertical Component (nT)\n");
								for(DatabaseContainer data : magtivityData) {
									exportText.append(exportDateFormat.format(new Date(data.getTimestamp())));
									exportText.append(",");
									exportText.append(sixDecFormatter.format(data.getLatitude()));
									exportText.append(",");
									exportText.append(sixDecFormatter.format(data.getLongitude()));
									
									// field values are rounded to two decimals
									float xTesla = data.getX();
									float yTesla = data.getY();
									float zTesla = data.getZ();
									
									// The totals are built from the stored components without any
									// scaling. Total is sqrt(x²+y²+z²), horizontal is sqrt(x²+y²),
									// and the vertical column is z. For example, x=3, y=4, z=12
									// gives 13, 5 and 12.
									double totalField = Math.sqrt(xTesla*xTesla+yTesla*yTesla+zTesla*zTesla);
									double horizontalField = Math.sqrt(xTesla*xTesla+yTesla*yTesla);
									
									exportText.append(",");
									exportText.append(twoDecFormatter.format(totalField));
									exportText.append(",");
									exportText.append(twoDecFormatter.format(horizontalField));
									exportText.append(",");
									exportText.append(twoDecFormatter.format(zTesla));
									exportText.append("\n");
								}
								
								Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
								emailIntent.setType("message/rfc822");
								
								StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
				                // This installs an empty VM policy for the whole process,
				                // replacing any VM policy set before.
				                StrictMode.setVmPolicy(builder.build());

				                File shareDir = new File(getActivity().getExternalCacheDir().getAbsolutePath());
				                // mkdirs does nothing when the cache directory already exists.
				                shareDir.mkdirs();
				                
				                Date now = new Date();
				                now.setTime(System.currentTimeMillis());
				                String timestamp = exportDateFormat.format(now);

				                // The name combines the segment, the device model and the GMT time
				                // to the second. Exporting the same segment twice within one
				                // second therefore overwrites the earlier file.
				                File shareFile = new File(shareDir,"crowdmag_"+segmentName+"_"+Build.MODEL+"_"+timestamp+".csv");

				                // save file
				                try {
				                	// Try-with-resources closes the stream before the file's URI
				                	// is handed to another app. getBytes uses the platform default
				                	// charset.
				                	try (FileOutputStream fos = new FileOutputStream(shareFile)) {
				                		fos.write(exportText.toString().getBytes());
				                	}
				                	// getUriForFile needs an authority that matches a FileProvider
				                	// declared in the manifest, and the file must lie under a path
				                	// that provider exposes.
				                	emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,FileProvider.getUriForFile(getActivity(), "gov.priretec.ngdc.wmm2", shareFile));
				                	// The receiving app gets read access to the content URI
				                	// through this flag.
				                	emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				                	
				                	emailIntent.putExtra(Intent.EXTRA_SUBJECT, "My CrowdMag Data");
									
									startActivity(Intent.createChooser(emailIntent, "Choose an email client from..."));
						    	}
								catch(android.content.ActivityNotFoundException ex) {
									Toast.makeText(getActivity(), "No email client installed.", Toast.LENGTH_LONG).show();
						        } catch (FileNotFoundException e) {
						        	// Both write failures show the same toast. The share intent is
						        	// then never started.
						        	Toast.makeText(getActivity(), "Error writing csv data file", Toast.LENGTH_LONG).show();
								} catch (IOException e) {
									Toast.makeText(getActivity(), "Error writing csv data file", Toast.LENGTH_LONG).show();
								}
			                }
			        });
					builder.show();
				}
			}
		});
		
		// Clear data button
		Button clearDataButton = (Button) v.findViewById(R.id.clear_data_button);
		clearDataButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final FragmentActivity activity = getActivity();
				List<ActivityContainer> magtivities = databaseHandler.getActivities();
				if(magtivities.isEmpty()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage("No magtivity to show")
					.setTitle("")
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int id) {
				            dialog.cancel();
				        }
				    })
				    .setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});
					
					AlertDialog alert = builder.create();
					alert.show();
					
					TextView okButton = (TextView) alert.findViewById(android.R.id.button1);
					okButton.setTextSize(22);
					okButton.setTextColor(getResources().getColor(R.color.light_blue));
				}
				else {
					final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Choose Magtivity");
		
					List<String> list = new ArrayList<String>();
					List<Integer> listIcon = new ArrayList<Integer>();
					// "Clear All" is always entry 0 and has no icon, so each magtivity's dialog
					// position is its list index plus one.
					list.add("Clear All");
					listIcon.add(0);
					for(ActivityContainer magtivity : magtivities) {
						list.add(magtivity.getSegmentName() + " (" + magtivity.getNumOfData() + ")");
						if(magtivity.isSentToWebApp())
							listIcon.add(R.drawable.ic_noaa);
						else
							listIcon.add(0);
					}
					
					final ArrayAdapter<String> arrayAdapter = new ArrayAdapterWithIcon(getActivity(), list.toArray(new String[0]), listIcon.toArray(new Integer[0])) {
						@Override
						public View getView(int position, View convertView,	ViewGroup parent) {
							View view = super.getView(position, convertView, parent);
							TextView textView = (TextView) view.findViewById(android.R.id.text1);
							// The entry is recognised by its text, not its position, and shown in
							// red.
							if(textView.getText().equals("Clear All"))
								textView.setTextColor(Color.RED);
							return view;
						}
					};
					
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                    dialog.dismiss();
			                }
			        });
					builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                	String magtivity = arrayAdapter.getItem(which);
			                	// A magtivity label always ends in " (count)", so no segment label
			                	// can equal "Clear All".
			                	if(magtivity.equals("Clear All")) {
			                		// The data is cleared before the refresh message goes out, so
			                		// refreshed views show the empty state; the running alarm is
			                		// then stopped. Deleting a single segment below does neither.
			                		databaseHandler.clearData();
			                		AlarmHandler.getInstance(getActivity()).sendMessageToRefreshViews();
			                		AlarmHandler.getInstance(getActivity()).stopAlarm();
			                	}
			                	else {
				                	String segmentName = magtivity.substring(0, magtivity.lastIndexOf(" "));
									databaseHandler.clearDataWithSegment(segmentName);
			                	}
			                }
			        });
					builder.show();
				}
			}
		});
		
		// Backup export button
		Button exportBackupButton = (Button) v.findViewById(R.id.export_backup_button);
		exportBackupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The validator line comes first in the file. After it, five sections follow,
				// separated by "-" lines: points, magtivities, status rows, the total magtivity
				// count, and flight headers.
				StringBuilder exportText = new StringBuilder(Settings.BACKUP_VALIDATOR + "\n");
				
				// data points
				DatabaseHandler databaseHandler = DatabaseHandler.getInstance(getActivity());
				List<DatabaseContainer> dataList = databaseHandler.getAllPoints();
				// Each point row has nine fields in this order: time, latitude, longitude,
				// altitude, accuracy, x, y, z and the sent flag.
				for(DatabaseContainer entry : dataList) {	
					exportText.append(entry.getTimestamp());
					exportText.append(",");
					exportText.append(entry.getLatitude());
					exportText.append(",");
					exportText.append(entry.getLongitude());
					exportText.append(",");
					exportText.append(entry.getAltitude());
					exportText.append(",");
					exportText.append(entry.getAccuracy());
					exportText.append(",");
					exportText.append(entry.getX());
					exportText.append(",");
					exportText.append(entry.getY());
					exportText.append(",");
					exportText.append(entry.getZ());
					exportText.append(",");
					exportText.append(entry.getSentToWebApp());
					exportText.append("\n");
				}
				
				// magtivity data
				exportText.append("-\n");
				List<ActivityContainer> magtivities = databaseHandler.getActivities();
				for(ActivityContainer magtivity : magtivities) {	
					exportText.append(magtivity.getSegmentName());
					exportText.append(",");
					exportText.append(magtivity.getStartTime());
					exportText.append(",");
					exportText.append(magtivity.getEndTime());
					exportText.append(",");
					exportText.append(magtivity.isSentToWebApp());
					exportText.append("\n");
				}
				
				// status data
				exportText.append("-\n");
				List<StatusContainer> statusList = databaseHandler.getStatusList();
				for(StatusContainer entity : statusList) {	
					exportText.append(entity.getLatitude());
					exportText.append(",");
					exportText.append(entity.getLongitude());
					exportText.append(",");
					exportText.append(entity.getNumOfData());
					exportText.append("\n");
				}
				
				// total magtivities
				exportText.append("-\n");
				// This section is a single line holding the static magtivity counter from
				// Settings.
				exportText.append(Settings.totalMagtivities+"\n");
				
				// all flight data
				exportText.append("-\n");
				List<FlightHeaderContainer> flightList = databaseHandler.getFlightHeaders();
				// The end time of the last flight header is always written as 0. With three
				// headers, index 2 gets 0. An empty list gives -1, which no index matches.
				int lastFlightIndex = flightList.size()-1;
				int index = 0;
				for(FlightHeaderContainer item : flightList) {	
					exportText.append(item.isFlightMode());
					exportText.append(",");
					exportText.append(item.getStartTime());
					exportText.append(",");
					if(lastFlightIndex == index)
						exportText.append(0);
					else
						exportText.append(item.getEndTime());
					exportText.append(",");
					exportText.append(item.getFlightNo());
					exportText.append(",");
					exportText.append(item.getStartLoc());
					exportText.append(",");
					exportText.append(item.getEndLoc());
					exportText.append(",");
					exportText.append(item.getFlightDuration());
					exportText.append("\n");
					index++;
				}

				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				
				StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
				StrictMode.setVmPolicy(builder.build());

				File shareDir = new File(getActivity().getExternalCacheDir().getAbsolutePath());
				shareDir.mkdirs();

				Date now = new Date();
				now.setTime(System.currentTimeMillis());
				String timestamp = exportDateFormat.format(now);

				File shareFile = new File(shareDir,"crowdmag_backup_"+Build.MODEL+"_"+timestamp+".txt");

				// encrypt and save file
				try {
			    	// The key bytes come straight from the passphrase string. AES accepts only 16,
			    	// 24 or 32 byte keys; any other length makes init throw InvalidKeyException,
			    	// which the catch below turns into a toast.
			    	SecretKeySpec spec = new SecretKeySpec(Settings.BACKUP_ENCRYPT_PASSPHRASE.getBytes(), "AES");
			    	// "AES" without a mode or padding uses the provider's default transformation.
			    	Cipher cipher = Cipher.getInstance("AES");
			    	cipher.init(Cipher.ENCRYPT_MODE,spec);
			    	byte[] encrypted = cipher.doFinal(exportText.toString().getBytes());
			    	
			    	// Only the ciphertext is written, so the file cannot be read as plain text.
			    	try (FileOutputStream fos = new FileOutputStream(shareFile)) {
			    		fos.write(encrypted);
			    	}
			    	emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,FileProvider.getUriForFile(getActivity(), "gov.priretec.ngdc.wmm2", shareFile));
			    	emailIntent.putExtra(Intent.EXTRA_SUBJECT, "My CrowdMag Backup");
			    	startActivity(Intent.createChooser(emailIntent, "Choose an email client from..."));
				}
				catch(android.content.ActivityNotFoundException ex) {
					Toast.makeText(getActivity(), "No email client installed.", Toast.LENGTH_LONG).show();
				} catch (FileNotFoundException e) {
					Toast.makeText(getActivity(), "Error writing data file", Toast.LENGTH_LONG).show();
				} catch (IOException | BadPaddingException | IllegalBlockSizeException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
					Toast.makeText(getActivity(), "Error writing data file", Toast.LENGTH_LONG).show();
				} 
			}
		});
		
		// Import data button
		Button importBackupButton = (Button) v.findViewById(R.id.import_backup_button);
		importBackupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// warn user that importing over database is dangerous
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage("Importing an old backup will delete your current data and status. Are you sure you want to import a backup?")
				.setTitle("Import backup")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_GET_CONTENT);
						// Any MIME type is accepted, because the backup file's type is not
						// declared.
						intent.setType("*/*");
						// The request is started on the activity, so the result arrives in the
						// activity's onActivityResult under IMPORT_BACKUP_CODE, not in this
						// fragment.
						getActivity().startActivityForResult(intent,Settings.IMPORT_BACKUP_CODE);
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Choosing No only closes the dialog and leaves the data untouched.
						return;
					}
				});
				builder.create().show();

			}
		});
		
		return v;
	}
}

/*
 * Shows magnetometer readings as coloured map markers and as three scatter graphs: total,
 * horizontal and vertical intensity. The data is either the live session since startRecordTime or
 * a saved, named magtivity (currentSegmentName). updateData is the full rebuild: it queries
 * DatabaseHandler, clears the map, redraws overlays and the flight route, then rebuilds markers,
 * Channel values and graphs. addSinglePoint appends one reading from the database listener that
 * onResume registers. The record button drives start, pause and stop through AlarmHandler and
 * temporary overlay menus, and flight mode adds a flight header whose route is drawn and modelled.
 * showSummary captures the graph and a framed map snapshot into a shareable dialog.
 */
package gov.priretec.ngdc.wmm.fragments;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jjoe64.graphview.GraphViewDataInterface;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

import gov.priretec.ngdc.wmm.crowdmag.util.AirPortHashMap;
import gov.priretec.ngdc.wmm.crowdmag.util.AlarmHandler;
import gov.priretec.ngdc.wmm.crowdmag.util.DatabaseHandler;
import gov.priretec.ngdc.wmm.crowdmag.util.GreatCircleCalculator;
import gov.priretec.ngdc.wmm.crowdmag.util.RecordingService;
import gov.priretec.ngdc.wmm.crowdmag.util.ReportingService;
import gov.priretec.ngdc.wmm.util.ArrayAdapterWithIcon;
import gov.priretec.ngdc.wmm.util.IconSpinnerAdapter;
import gov.priretec.ngdc.wmm.util.SensorsHandler;
import gov.priretec.ngdc.wmm.util.WMMCalc;
import gov.priretec.ngdc.wmm2.MainActivity;
import gov.priretec.ngdc.wmm2.R;
import gov.priretec.ngdc.wmm2.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The inherited map field is checked for null in most places because the Google map may not be
 * ready yet. setUpMap dereferences it directly, so it assumes a ready map.
 */
public class MyDataFragment extends MapFragment {
	
	/**
	 * The spinner shows each layer's title. onCreateView maps a picked title back to a constant by
	 * its index in mapLayerNames, so the constant order here must match that array.
	 */
	private enum MapLayer {

		NO_LAYER("No Layer"),
		EMAG("EMAG"),
		WMM("WMM");
		
		private String title;
		
		private MapLayer(String title) {
			this.title = title;
		}
		
		public String toString() {
			return getTitle();
		}
		
		public String getTitle() {
			return title;
		}
		
		/**
		 * Returns the constant's name, such as "EMAG", because toString is overridden to return
		 * the display title instead.
		 */
		public String getSuperToString() {
			return super.toString();
		}
		
	}
	
	/**
	 * Enum constants are single instances, so values, min, max and series are shared process-wide
	 * and survive view rebuilds. A constant's index in values() is the currentChannel index and
	 * the order of the radio buttons.
	 */
	private enum Channel {
		
		/**
		 * units is appended directly after a number, as in the bound labels (for example
		 * "48000nT"), and after a space in marker snippets.
		 */
		F("Total Intensity", "nT"), H("Horizontal Component", "nT"), Z("Vertical Component", "nT");
		
		/**
		 * Both stay 0 while the channel holds no values.
		 */
		private int min = 0, max = 0;
		private String title, units;
		/**
		 * Index i lines up with times.get(i) and markers.get(i); updateMarkers and createGraph
		 * rely on this.
		 */
		private List<Integer> values;
		/**
		 * Null until createGraph builds a graph, and reset to null when there is no data outside
		 * flight mode. addToSeries reports the null case so the caller can rebuild the graphs.
		 */
		private GraphViewSeries series;
		
		private Channel(String title, String units) {
			this.title = title;
			this.units = units;
		}

		/**
		 * Adds a value to this channel, updating the min/max if needed
		 * @param value
		 * @return true if min or max changed
		 */
		boolean addValue(int value) {
			// Normally updateData installs the list through setValues first; this guards a point
			// that arrives before that.
			if (values == null) values = new ArrayList<Integer>();
			
			boolean changed = false;
			// The first value sets both bounds and counts as a change, so the markers are
			// recoloured with a real range.
			if (values.size() == 0) {
				min = value;
				max = value;
				changed = true;
			} else {
				// Example with min 10 and max 20: adding 5 makes min 5 and returns true; adding 15
				// changes nothing and returns false.
				if (value < min) {
					min = value;
					changed = true;
				} else if (value > max) {
					max = value;
					changed = true;
				}
			}
			
			values.add(value);
			return changed;
		}
		
		void setSeries(GraphViewSeries series) {
			this.series = series;
		}
		
		/**
		 * The x value is the epoch-millisecond timestamp. appendData gets no scroll-to-end and a
		 * limit of Integer.MAX_VALUE, so no earlier points are dropped. A false return tells
		 * addSinglePoint to rebuild the graphs.
		 */
		boolean addToSeries(int value, long time) {
			if (series == null) return false;
			
			series.appendData(new MagGraphViewData(time, value), false, Integer.MAX_VALUE);
			return true;
		}
		
		/**
		 * Sets the values of this channel, updating the min/max
		 * @param values
		 */
		void setValues(List<Integer> values) {
			// The given list becomes this channel's list itself, so later addValue calls append to
			// the same list that updateData built.
			this.values = values;
			
			int size = values.size();
			if (size == 0) {
				min = 0;
				max = 0;
			} else {
				// Starting from the opposite extremes lets the first element set both bounds.
				// Example: [5, 3, 9] gives min 3 and max 9.
				min = Integer.MAX_VALUE;
				max = Integer.MIN_VALUE;
				for (int i=0; i<size; i++) {
					int thisValue = values.get(i);
					if (thisValue > max) max = thisValue;
					if (thisValue < min) min = thisValue;
				}
			}
		}
		
	}
	
	/**
	 * x holds a timestamp in milliseconds as a double; y holds the value in the channel's units.
	 */
	private static class MagGraphViewData implements GraphViewDataInterface {

		private double x, y;
		
		public MagGraphViewData(double x, double y) {
			this.x = x;
			this.y = y;
		}
		
		@Override
		public double getX() {
			return x;
		}

		@Override
		public double getY() {
			return y;
		}
		
	}
	
	/**
	 * An inner class, so labels can read the fragment's currentFlightHeader, the flight start and
	 * end X values and dateFormat.
	 */
	private class MagGraphView extends LineGraphView {

		public MagGraphView(Context context, String title) {
			super(context, title);
		}
		
		@Override
		protected String formatLabel(double value, boolean isValueX) {
			if (isValueX) {
				if (currentFlightHeader != null) {
					if ((long)value == startFlightTimeForX) {
						return currentFlightHeader.getStartLoc();
					} else if ((long)value == endFlightTimeForX) {
						return currentFlightHeader.getEndLoc() + " (+"
								+ String.format("%.1f", currentFlightHeader.getFlightDuration()/(1000*3600d)) + " hrs)";
					}
				} if (Settings.flightMode(getActivity()) && ! AlarmHandler.getInstance(getActivity()).isAlarmUp()
										&& currentSegmentName == null) {
					return "\u279c     \u2708\ufe0f     \u279c";
				} else {
					return dateFormat.format(new Date((long)value));
				}
			} else {
				// Y labels drop the fraction, so 48123.7 shows as "48123".
				return ((int)value) + "";
			}
		}
		
		@Override
		public void drawSeries(Canvas canvas, GraphViewDataInterface[] values, float graphwidth, float graphheight, float border,
				double minX, double minY, double diffX, double diffY, float horstart,
				GraphViewSeries.GraphViewSeriesStyle style) {
			paint.setStrokeWidth(style.thickness);
			paint.setColor(style.color);
			
			double valY, valX;
			for (int i = 0; i < values.length; i++) {
				valY = graphheight*((values[i].getY()-minY)/diffY);
				valX = graphwidth*((values[i].getX()-minX)/diffX);
				
				canvas.drawCircle((float) valX + horstart + 1, (float) (border - valY + graphheight),
						10, paint);
			}
		}
		
	}

	private View mapView;
	private Button recordButton;
	private MenuItem filterButton, activityButton;
	private ImageButton summaryButton;
	private ToggleButton formatButton;
	private TextView lowerBound, upperBound;
	private LinearLayout scaleColors;

	/**
	 * Holds one entry per plotted reading, in query order, with null where a reading had no valid
	 * location. Airport markers are never added here, which keeps the indices aligned with times
	 * and Channel values.
	 */
	private List<Marker> markers;
	private DatabaseHandler databaseHandler;
	/**
	 * currentChannel indexes Channel.values() and the radio group's children.
	 */
	private int currentInterval = 0, currentChannel = 0;
	
	/**
	 * Holds the reading timestamps in milliseconds, index-aligned with markers and the Channel
	 * values.
	 */
	private List<Long> times;
	
	private final DecimalFormat sixDecFormatter = new DecimalFormat("#.######");
	
	/**
	 * Null means the live view, which shows data since startRecordTime. Otherwise this holds the
	 * name of the saved magtivity being shown, and it also becomes the action bar title.
	 */
	private String currentSegmentName = null;
	/**
	 * dateFormat feeds marker snippets and X labels. flightModeDateFormat works in GMT and is
	 * split into year, month and day for the model calculation in createGraph.
	 */
	private SimpleDateFormat dateFormat, flightModeDateFormat;
	private View graphView;
	/**
	 * The root view inflated in onCreateView; the graph containers are looked up through it.
	 */
	private View v;
	/**
	 * The lower time bound of the live-view query and of the data counted or saved when stopping.
	 */
	private long startRecordTime;
	/**
	 * These thin out incoming live points: only every toPlotCounterMax-th message is plotted.
	 */
	private int toPlotCounterMax, toPlotCounter;
	/**
	 * Toggled from the menu. The value is passed to every database query, and when it is set, live
	 * points not flagged as passing are dropped.
	 */
	private boolean filtered;
	private MapLayer currentMapLayer;
	private AlertDialog finishRecordDialog;
	private AlertDialog flightModeDialog;
	/**
	 * When not null, the flight route is drawn, a model reference series is added to each graph,
	 * and camera framing includes both airports.
	 */
	private DatabaseHandler.FlightHeaderContainer currentFlightHeader = null;
	/**
	 * A one-shot flag: addFlightModeOverlay frames the camera once and then clears it.
	 */
	private boolean zoomToAirport = true;
	/**
	 * Gates the one-second loop that alternates the record button text; false makes the runnable
	 * stop reposting itself.
	 */
	private boolean textChange = false;
	private Handler textChangeHandler;
	private Runnable textChangeRunnable;
	private ObjectAnimator colorAnim;
	/**
	 * Set by createGraph to the first and last model-series X values, so formatLabel can recognise
	 * those exact positions.
	 */
	private long startFlightTimeForX = 0, endFlightTimeForX = 0;
	/**
	 * The dimmed overlay that holds the record or pause choices. It is added to the tab content
	 * frame and removed when dismissed.
	 */
	private RelativeLayout layoutView;
	private boolean layoutViewShowing = false;
	/**
	 * Stays true only for the pause overlay, so callers can tell which menu is open.
	 */
	private boolean pauseLayoutViewShowing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		markers = new ArrayList<Marker>();
		
		// Locale.US keeps month names and digits fixed whatever the device locale is.
		dateFormat = new SimpleDateFormat("MMM dd, HH:mm", Locale.US);
		flightModeDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		flightModeDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		databaseHandler = DatabaseHandler.getInstance(getActivity());
		times = new ArrayList<Long>();
		// A value of 1 plots every incoming point until the listener recomputes it from the marker
		// count.
		toPlotCounterMax = 1;
		toPlotCounter = 0;
		startRecordTime = System.currentTimeMillis();
		// If an alarm is already running, the live window resumes from the stored start time, so
		// readings taken before the fragment was recreated stay in view.
		if (AlarmHandler.getInstance(getActivity()).isAlarmUp()) startRecordTime = Settings.latestRecordingTime;
		currentMapLayer = MapLayer.NO_LAYER;
		filtered = false;

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		getActivity().getActionBar().setTitle(getString(R.string.mydata_fragment_title));
		// The menu is rebuilt on every prepare, which refreshes the filterButton and
		// activityButton references used elsewhere.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.mydata_menu, menu);
		filterButton = menu.findItem(R.id.filter_button);
		super.onPrepareOptionsMenu(menu);
		// The filter item's title doubles as its state: onOptionsItemSelected compares it with
		// "Filter", so these strings must stay in step.
		if (filtered) filterButton.setTitle("All Data");
		else filterButton.setTitle("Filter");
		
		AlarmHandler alarmHandler = AlarmHandler.getInstance(getActivity());
		activityButton = menu.findItem(R.id.magtivity_button);
		// While recording, the magtivity chooser is disabled and the title says "Recording...".
		if (alarmHandler.isAlarmUp()) {
			getActivity().getActionBar().setTitle("Recording...");
			activityButton.setEnabled(false);
		}
		// A selected magtivity's name takes precedence over the other titles.
		if (currentSegmentName != null) getActivity().getActionBar().setTitle(currentSegmentName);
	}

	public boolean isLayoutViewShowing() {
		return layoutViewShowing;
	}
	
	public boolean isPauseLayoutViewShowing() {
		return pauseLayoutViewShowing;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (R.id.filter_button == id) {
			// The current title decides which way to toggle. updateData then re-queries with the
			// new filter.
			if (filterButton.getTitle().equals("Filter")) {
				filterButton.setTitle("All Data");
				filtered = true;
			} else {
				filterButton.setTitle("Filter");
				filtered = false;
			}
			updateData();
			return false;
		}
		else if (R.id.magtivity_button == id) {
			List<DatabaseHandler.ActivityContainer> activities = databaseHandler.getActivities();
			
			// With no saved magtivities, only an informational dialog is shown.
			if (activities.isEmpty()) {
				Context context = getActivity();
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setMessage("No magtivity to show")
				.setTitle("")
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface d, final int id) {
						d.cancel();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
					}
				});
				
				
				final AlertDialog warnDialog = dialog.create();
				warnDialog.show();
				// The dialog's button views exist only once it is shown, so styling comes after
				// show().
				TextView okText = (TextView)warnDialog.findViewById(android.R.id.button1);
				okText.setTextSize(22);
				okText.setTextColor(getResources().getColor(R.color.light_blue));
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Choose Magtivity");
				List<String> dataList = new ArrayList<String>();
				List<Integer> iconList = new ArrayList<Integer>();
				for (DatabaseHandler.ActivityContainer container : activities) {
					// Each row reads "name (count)". The NOAA icon marks a magtivity already sent;
					// 0 means no icon.
					dataList.add(container.getSegmentName() + " ("+container.getNumOfData()+")");
					if(container.isSentToWebApp()) {
						iconList.add(R.drawable.ic_noaa);
					} else {
						iconList.add(0);
					}
				}
				final ArrayAdapterWithIcon arrayAdapter = new ArrayAdapterWithIcon(getActivity(), 
						dataList.toArray(new String[] {}), iconList.toArray(new Integer[]{}));
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Setting this makes addFlightModeOverlay frame the airports when the
						// chosen magtivity has a flight header.
						zoomToAirport = true;
						String magTaskName = arrayAdapter.getItem(which).toString();
						// Cuts at the last space to drop the " (count)" suffix, so names with
						// spaces survive. Example: "Morning walk (42)" becomes "Morning walk".
						magTaskName = magTaskName.substring(0, magTaskName.lastIndexOf(" "));
						setCurrentSegmentName(magTaskName);
						// Magtivities without a flight header are framed here. Flight ones were
						// already framed inside updateData via zoomToAirport.
						if (currentFlightHeader == null && markers.size() > 0) {
							moveCameraMapToMarkers(true, null);
						}
					}
					
				});
				builder.show();
			}
			return false;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void setCurrentSegmentName(String currentSegmentName) {
		this.currentSegmentName = currentSegmentName;
		// The header returned for this name, if any, turns on the flight overlay, the reference
		// series and airport framing. A null result leaves a plain magtivity view.
		this.currentFlightHeader = DatabaseHandler.getInstance(getActivity())
				.getFlightHeaderWithSegmentName(currentSegmentName);
		
		getActivity().getActionBar().setTitle(this.currentSegmentName);
		updateData();
	}

	/**
	 * Frames the flight's two airports plus every non-null marker. Returns without moving when
	 * there is nothing to frame. If callBack is given, it receives message 0 once the final camera
	 * move has finished, or at once when there is nothing to frame.
	 */
	private void moveCameraMapToMarkers(final boolean animate, final Handler callBack) {
		// Sentinel extremes, so the first real point sets each bound.
		double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
		double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
		boolean allNull = true;
		// Both airports seed the bounds, so the whole route stays in frame even with few readings.
		if (currentFlightHeader != null) {
			LatLng start = AirPortHashMap.getLatLngFromAirPortName(currentFlightHeader.getStartLoc());
			LatLng end = AirPortHashMap.getLatLngFromAirPortName(currentFlightHeader.getEndLoc());
			
			minLat = Math.min(start.latitude, end.latitude);
			maxLat = Math.max(start.latitude, end.latitude);
			minLon = Math.min(start.longitude, end.longitude);
			maxLon = Math.max(start.longitude, end.longitude);
			allNull = false;
		}
		Iterator<Marker> iter = markers.iterator();
		while (iter.hasNext()) {
			Marker m = iter.next();
			// A null entry is a reading without a location and is skipped.
			if (m == null) continue;
			double lat = m.getPosition().latitude;
			double lon = m.getPosition().longitude;
			if (lat < minLat) minLat = lat;
			if (lat > maxLat) maxLat = lat;
			if (lon < minLon) minLon = lon;
			if (lon > maxLon) maxLon = lon;
			allNull = false;
		}
		if (allNull) {
			if (callBack != null) callBack.sendEmptyMessage(0);
			return;
		}
		if (map != null) {
		// Cancels the one-shot jump to the device location, which could otherwise override this
		// framing.
		map.setOnMyLocationChangeListener(null);
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(new LatLng(minLat, minLon));
		builder.include(new LatLng(maxLat, maxLon));
		final LatLngBounds bounds = builder.build();

		// Giving an explicit 1000x1000 size with 300 padding lets the bounds update run even
		// before the map view is laid out.
		CameraUpdate updates = CameraUpdateFactory.newLatLngBounds(bounds, 1000, 1000, 300);
		// Saved so the camera can be put back after the zoom that fits the bounds has been read.
		final CameraPosition prevCP = map.getCameraPosition();
		map.moveCamera(updates);
		// Measure the zoom that fits the bounds, go back, then move to the bounds' center with that zoom
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition position) {
				float newZoom = map.getCameraPosition().zoom;
				// The zoom is capped at 16, so a single point or tightly clustered points do not
				// zoom all the way in.
				final float maxZoom = 16f;
				if (newZoom > maxZoom) newZoom = maxZoom;
				// This restoring move raises the next camera change, which the listener installed
				// below handles.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(prevCP.target, prevCP.zoom));
				final float newZoomMax = newZoom;
				map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

					@Override
					public void onCameraChange(CameraPosition cameraPosition) {
						CameraUpdate updates2 = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), newZoomMax);
						if (animate) map.animateCamera(updates2);
						else map.moveCamera(updates2);
						
						// Each stage replaces the previous listener, so each stage runs once. This
						// last one fires after the final move or animation, removes itself and
						// notifies the caller.
						map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

							@Override
							public void onCameraChange(CameraPosition cp) {
								map.setOnCameraChangeListener(null);
								if (callBack != null) {
									callBack.sendEmptyMessage(0);
								}
							}
							
						});
						
					}
					
				});
				
			}
			
		});
		}
	}
	
	private void setEnableTabsAndActionBar(boolean enabled) {
		 // The TabHost is found through the activity's window, so this works only while the
		 // fragment is attached to an activity with that tab host.
		 TabHost tabHost= (TabHost) getActivity().getWindow().getDecorView().findViewById(android.R.id.tabhost);
         TabWidget widget = tabHost.getTabWidget();
        for (int i = 0; i < widget.getTabCount(); i++)
        {
             View tabView = widget.getChildTabViewAt(i);
             tabView.setEnabled(enabled);
        }
        // Relies on filterButton and activityButton having been set by onPrepareOptionsMenu.
        filterButton.setEnabled(enabled);
        activityButton.setEnabled(enabled);
        AlarmHandler alarmHandler = AlarmHandler.getInstance(getActivity());
        // Even when re-enabling, the magtivity chooser stays off while an alarm is running.
        if (alarmHandler.isAlarmUp()) activityButton.setEnabled(false);
	}
	
	public void dismissLayoutView() {
		// Returns at once if nothing is showing, so repeated taps do not run a second fade or
		// removal.
		if (layoutView == null || !isLayoutViewShowing()) return;
		// The flags clear at once, but the view is detached only after the 200 ms fade ends.
		layoutViewShowing = false;
		pauseLayoutViewShowing = false;
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 0f);
		alphaAnimation.setDuration(200);
		layoutView.startAnimation(alphaAnimation);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The controls are re-enabled and the overlay is detached from the tab content
				// frame it was added to.
				setEnableTabsAndActionBar(true);
				((FrameLayout) layoutView.getParent()).removeView(layoutView);
			}
		});
	}
	
	private void updateFlightTimePicker(TimePicker flightDurationPicker, 
			String startCode, String endCode) {
		// A result of 0 (no estimate) leaves the picker as it was.
		long milliseconds = GreatCircleCalculator.calculateApproximateFlightTime(startCode, endCode);
		if (milliseconds == 0) return;
		// Example: 9,000,000 ms gives 2 hours, with 1,800,000 ms left over, which gives 30
		// minutes.
		int hours = (int)(milliseconds / (1000*3600));
		int mins = ((int)(milliseconds - hours*(1000*3600))) / (1000*60);
		// setHour and setMinute exist from API 23; older devices use the older setters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flightDurationPicker.setHour(hours);
			flightDurationPicker.setMinute(mins);
		}
		else {
			flightDurationPicker.setCurrentHour(hours);
			flightDurationPicker.setCurrentMinute(mins);
		}
	}
	
	/**
	 * Builds a new form dialog and stores it in flightModeDialog; the caller shows it.
	 */
	private void setupFlightModeAlertDialog() {
		Activity context = getActivity();
		
		final View dView = LayoutInflater.from(getActivity()).inflate(R.layout.flightmode_fragment, null);
		
		final TimePicker flightDurationPicker = (TimePicker) dView.findViewById(R.id.flight_duration_picker);
		// The 24-hour view lets the picker act as a duration from 00:00 to 23:59.
		flightDurationPicker.setIs24HourView(true);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flightDurationPicker.setHour(0);
			flightDurationPicker.setMinute(0);
		}
		else {
			flightDurationPicker.setCurrentHour(0);
			flightDurationPicker.setCurrentMinute(0);
		}
		
		// One adapter of airport names serves both autocomplete fields.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>
				(getActivity(), android.R.layout.simple_dropdown_item_1line, 
						AirPortHashMap.getAirPortArrayNames());
				
		final AutoCompleteTextView endAirPortText = (AutoCompleteTextView) dView.findViewById(R.id.end_flight_text);
		endAirPortText.setAdapter(adapter);
		
		final AutoCompleteTextView startAirPortText = (AutoCompleteTextView) dView.findViewById(R.id.start_flight_text);
		startAirPortText.setAdapter(adapter);
		
		// Editing either airport re-estimates the duration from both upper-cased codes.
		endAirPortText.addTextChangedListener(new TextWatcher() {

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }

		    @Override
		    public void afterTextChanged(Editable s) {
		    	updateFlightTimePicker(flightDurationPicker, startAirPortText.getText().toString().toUpperCase(), 
		    			endAirPortText.getText().toString().toUpperCase());
		    }
		});
		
		startAirPortText.addTextChangedListener(new TextWatcher() {

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }

		    @Override
		    public void afterTextChanged(Editable s) {
		    	updateFlightTimePicker(flightDurationPicker, startAirPortText.getText().toString().toUpperCase(), 
		    			endAirPortText.getText().toString().toUpperCase());
		    }
		});
		
		ImageButton editButton = (ImageButton) dView.findViewById(R.id.flight_duration_edit_button);
		
		// The edit button shows or hides the picker.
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (flightDurationPicker.getVisibility() == View.GONE) flightDurationPicker.setVisibility(View.VISIBLE);
				else flightDurationPicker.setVisibility(View.GONE);
			}
			
		});
		
		final TextView flightDurationMessage = (TextView) dView.findViewById(R.id.flight_duration_message);
		// Every picker change, including the estimate set above, rewrites the "Est. Flight Time"
		// text with zero-padded hours and minutes.
		flightDurationPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				flightDurationMessage.setText("Est. Flight Time " + 
						String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute));
			}
			
		});
		
		CheckBox turnOffFlightModeByEstimationCheckBox = (CheckBox) dView.findViewById(R.id.checkbox_flight_mode_estimation);
		turnOffFlightModeByEstimationCheckBox.setChecked(Settings.turnOffFlightModeOnEstimation);
		// The checkbox writes straight into the static Settings field, without waiting for Submit.
		turnOffFlightModeByEstimationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Settings.turnOffFlightModeOnEstimation = isChecked;
			}
			
		});
		
		final AlertDialog.Builder dialog = new AlertDialog.Builder(context)
		.setTitle("FlightMode")
		.setView(dView)
		.setCancelable(false)
		.setPositiveButton("Submit", null)
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface d, final int id) {
				d.cancel();
			}
		});
		
		flightModeDialog = dialog.create();
		
		final Activity currentActivity = getActivity();
		
		flightModeDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button b = flightModeDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                    	EditText flightNoText = (EditText) dView.findViewById(R.id.flight_no_text);
                    	String flightNo = flightNoText.getText().toString();
                    	String startAirport = startAirPortText.getText().toString().toUpperCase();
                    	String endAirport = endAirPortText.getText().toString().toUpperCase();
                    	boolean startIsCorrect = AirPortHashMap.contains(startAirport);
                    	boolean endIsCorrect = AirPortHashMap.contains(endAirport);
                    	int hours, minutes;
                    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    		hours = flightDurationPicker.getHour();
                    		minutes = flightDurationPicker.getMinute();
                    	}
                    	else {
                    		hours = flightDurationPicker.getCurrentHour();
                    		minutes = flightDurationPicker.getCurrentMinute();
                    	}
                    			
                    	// The duration is in milliseconds, in int arithmetic. Example: 2:30 gives
                    	// 7,200,000 + 1,800,000 = 9,000,000. The largest, 23:59, gives 86,340,000,
                    	// which fits in an int.
                    	long duration = hours*1000*3600 + minutes*1000*60;

                    	String message = "";
                    	// Checks run in order and only the first failure is reported. A message
                    	// left empty means the input passed.
                    	if (flightNo.isEmpty()) {
                    		message = "Flight number can't be empty";
                    	} else if (!startIsCorrect && !endIsCorrect) {
                    		message = "Start and end airport locations are invalid!";
                    	} else if (!startIsCorrect) {
                    		message = "Start airport location is invalid!";
                    	} else if (!endIsCorrect) {
                    		message = "End airport location is invalid!";
                    	} else if (startAirport.equals(endAirport)) {
                    		message = "Start and end airport can't be the same!";
                    	} else if (duration == 0) {
                    		message = "Flight time can't be 00:00";
                    	}
                    	if (!message.isEmpty()) {
                    		Context context = currentActivity;
    						AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    						dialog.setMessage(message)
    						.setCancelable(false)
    						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    							public void onClick(final DialogInterface d, final int id) {
    								d.cancel();
    							}
    						});
    						final AlertDialog warnDialog = dialog.create();
    						warnDialog.show();
    						TextView okText = (TextView)warnDialog.findViewById(android.R.id.button1);
    						okText.setTextSize(22);
    						okText.setTextColor(getResources().getColor(R.color.light_blue));
                    		return;
                    	}
                    	
                    	// Flight mode raises the QUICK polling rate to FASTEST; other rates are
                    	// kept.
                    	if (Settings.pollingRate == Settings.PollingRateItem.QUICK) Settings.pollingRate = Settings.PollingRateItem.FASTEST;
                    	
                    	zoomToAirport = true;
                    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    	builder.setMessage("You're all set, press the record button when flight takes off");
                    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
		                    	// Flight mode is switched on only when the confirmation is
		                    	// acknowledged. The button returns to "Record", any alarm stops,
		                    	// and the live window restarts now.
		                    	Settings.turnOnFlightMode(currentActivity, flightNo, startAirport, endAirport, duration);
		                    	
		                    	recordButton.setText("Record");
		                    	AlarmHandler.getInstance(getActivity()).stopAlarm();
		                    	getActivity().getActionBar().setTitle("My Data");
		                    	activityButton.setEnabled(true);
		                    	
		                    	startRecordTime = System.currentTimeMillis();
		                    	Settings.latestRecordingTime = startRecordTime;
		                    	currentSegmentName = null;
		                    	Settings.flightModePassed = false;
		                    	
		                        dialog.cancel();
		                        
		    					// The latest header is loaded only if flight mode is actually on;
		    					// then the button starts blinking and the view refreshes.
		    					if (Settings.flightMode(getActivity())) {
		    						currentFlightHeader = databaseHandler.getLatestFlightHeader();
		    						startTextChangeAnimation();
		    						updateData();
		    					}
							}
                    	});
						final AlertDialog warnDialog = builder.create();
						warnDialog.show();
						TextView okText = (TextView)warnDialog.findViewById(android.R.id.button1);
						okText.setTextSize(22);
						okText.setTextColor(getResources().getColor(R.color.light_blue));
                    	
                    	// The form closes at once, while the confirmation dialog stays up.
                    	flightModeDialog.cancel();
                    	
                    }
                    
                });
            }
        });
		
	}

	private int dpToPx(int dp) {
        // Example: at density 2.625, 5 dp gives 13.125, which rounds to 13 px.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
	}
	
	private void stopClicked() {
		final Activity context = getActivity();
		recordButton.setText("Record");
		recordButton.setTextColor(Color.WHITE);
		getActivity().getActionBar().setTitle("My Data");
		activityButton.setEnabled(true);
		boolean flightModePrev = Settings.flightMode(context);
		// Counts the live-window readings without the filter, up to now.
		int numOfData = databaseHandler.getPlotData(startRecordTime, System.currentTimeMillis(), false, false).size();
		// With nothing recorded, flight mode is turned off and no save prompt appears.
		if (numOfData == 0) {
			if (flightModePrev) {
				Settings.turnOffFlightMode(context);
			}
			return;
		}
		if (flightModePrev) {
			// Flight mode saves the magtivity itself. When a name comes back, it is loaded and its
			// summary is shown.
			String segmentName = Settings.saveFlightModeMagtivity(context);
			if (segmentName != null) {
				setCurrentSegmentName(segmentName);
				showSummary();
			}
			
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			// Chooses the singular wording for exactly one point.
			if (numOfData == 1) {
				dialog.setTitle("You collected " + numOfData + " mag point. Awesome!");
			} else {
				dialog.setTitle("You collected " + numOfData + " mag points. Awesome!");
			}
			final EditText input = new EditText(context);
			input.setHint("Enter magtivity name");
			dialog.setView(input);
			dialog.setCancelable(false);
			dialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int id) {
					String segmentName = input.getText().toString().trim();
					// The saved range ends when Save is pressed, which can be later than the
					// moment Stop was tapped.
					databaseHandler.insertActivity(segmentName, startRecordTime, System.currentTimeMillis());
					ReportingService.report(getActivity());
					setCurrentSegmentName(segmentName);
				}
			});
			dialog.setNegativeButton("Don't Save", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface d, final int id) {
					d.cancel();
				}
			});
			finishRecordDialog = dialog.create();
			finishRecordDialog.show();
			// Save starts disabled. Button views exist only after show(), so this call and the
			// watcher below depend on that order.
			finishRecordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			input.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Every keystroke re-reads the saved magtivities. A blank name, or one equal
					// to an existing name after trimming, keeps Save disabled.
					List<DatabaseHandler.ActivityContainer> activityList = databaseHandler.getActivities();
					String name = s.toString().trim();
					if (name.length() == 0) {
						finishRecordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						return;
					} else {
						for (DatabaseHandler.ActivityContainer activity : activityList) {
							if (activity.getSegmentName().equals(name)) {
								finishRecordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
								return;
							}
						}
					}
					finishRecordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
	}

	private void displayPauseSelection() {
		// Both flags are set, marking this overlay as the pause menu.
		layoutViewShowing = true;
		pauseLayoutViewShowing = true;
		setEnableTabsAndActionBar(false);
		// The overlay goes into the tab content frame, so it covers the fragment but not the tab
		// bar, whose tabs are disabled instead.
		FrameLayout main = (FrameLayout) getActivity().getWindow().getDecorView().findViewById(R.id.realtabcontent);
		layoutView = new RelativeLayout(getActivity());
		layoutView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
        // The translucent background is also clickable, so touches do not reach the map or buttons
        // beneath it.
        layoutView.setBackgroundColor(getActivity().getColor(R.color.trans_black));
        layoutView.setClickable(true);
        main.addView(layoutView);
		
		AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 0.5f);
		alphaAnimation.setDuration(200);
		layoutView.startAnimation(alphaAnimation);

		// Tapping the backdrop counts as Resume. updateAlarm restarts the alarm that the record
		// button stopped before opening this menu.
		layoutView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlarmHandler.getInstance(getActivity()).updateAlarm();
						dismissLayoutView();
					}
				}
		); 
		
		// Buttons are placed from the record button's on-screen position, starting two button
		// heights above it, then slid upward.
		int[] recordButtonLocation = new int[2];
		recordButton.getLocationOnScreen(recordButtonLocation);
		int recordButtonWidth = recordButton.getWidth();
		int recordButtonHeight = recordButton.getHeight();
		final int buttonHorizontalSpace = 5;//dip
		final int buttonVerticalSpace = 3;
		
		final Button button = new Button(getActivity());
		button.setText(" Resume "+"\u25B6"+" ");
		button.setTextColor(getActivity().getColor(R.color.black));
        button.setBackground(getActivity().getDrawable(R.drawable.round_button_gray));
		button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlarmHandler.getInstance(getActivity()).updateAlarm();
						dismissLayoutView();
					}
				}
		); 
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Example: with the record button at x 100 and width 200, Resume sits at 100 + 24 + 5 dp
        // in pixels.
        button.setX(recordButtonLocation[0] + recordButtonWidth * 0.12f + dpToPx(buttonHorizontalSpace));
        button.setY(recordButtonLocation[1] - 2*recordButtonHeight);
		layoutView.addView(button, params);
		// Before layout the button's top is 0, so getY() equals its translation. Animating
		// translationY to getY() minus three record-button heights therefore slides it up by that
		// amount.
		ObjectAnimator anim = ObjectAnimator.ofFloat(button, "translationY", 
				button.getY() - recordButtonHeight * buttonVerticalSpace);

		anim.setDuration(200);
		anim.start();
		
		final Button stopButton = new Button(getActivity());
		stopButton.setText(" Stop "+"\u25FE");
		stopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The overlay closes first; stopClicked then resets the button and offers to save.
				// The alarm was already stopped when this menu opened.
				dismissLayoutView();
				stopClicked();
			}
			
		});
		stopButton.setTextColor(getActivity().getColor(R.color.black));
		stopButton.setBackground(getActivity().getDrawable(R.drawable.round_button_gray));
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		stopButton.setX((int)(recordButtonLocation[0] + recordButtonWidth * 0.12f + dpToPx(27)));
		stopButton.setY(recordButtonLocation[1] - 2*recordButtonHeight);
		layoutView.addView(stopButton, params);
		ObjectAnimator anim1 = ObjectAnimator.ofFloat(stopButton, "translationY", 
				stopButton.getY() - recordButtonHeight * 1.5f);
		anim1.setDuration(200);
		anim1.start();

	}
	
	private void displayRecordSelection() {
		// Only layoutViewShowing is set; pauseLayoutViewShowing stays false to mark the record
		// menu.
		layoutViewShowing = true;
		setEnableTabsAndActionBar(false);

		FrameLayout main = (FrameLayout) getActivity().getWindow().getDecorView().findViewById(R.id.realtabcontent);
		layoutView = new RelativeLayout(getActivity());
		layoutView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
        layoutView.setBackgroundColor(getActivity().getColor(R.color.trans_black));
        layoutView.setClickable(true);
        main.addView(layoutView);
		
		AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 0.5f);
		alphaAnimation.setDuration(200);
		layoutView.startAnimation(alphaAnimation);

		// Here the backdrop only closes the menu; nothing starts.
		layoutView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissLayoutView();
					}
				}
		); 
		
		int[] recordButtonLocation = new int[2];
		recordButton.getLocationOnScreen(recordButtonLocation);
		int recordButtonWidth = recordButton.getWidth();
		int recordButtonHeight = recordButton.getHeight();
		final int buttonHorizontalSpace = 5;//dip
		final float buttonVerticalSpace = 3f;
		final Button button = new Button(getActivity());
		button.setText(" Flying \u2708\ufe0f ");
		button.setTextColor(getActivity().getColor(R.color.black));
        button.setBackground(getActivity().getDrawable(R.drawable.round_button_gray));
		// Flying only opens the flight-mode form. Recording starts later from the record button,
		// which then bypasses this menu because flight mode is on.
		button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissLayoutView();
						setupFlightModeAlertDialog();
						flightModeDialog.show();
					}
				}
		); 
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Flying sits 14 dp right of Walking's x and slides up three record-button heights.
        // Walking slides up 1.5, so the two stack as a column.
        button.setX((int)(recordButtonLocation[0] + recordButtonWidth * 0.12f + dpToPx(buttonHorizontalSpace+9)));
        button.setY(recordButtonLocation[1] - 2*recordButtonHeight);
		layoutView.addView(button, params);
		ObjectAnimator anim = ObjectAnimator.ofFloat(button, "translationY", 
				button.getY() - recordButtonHeight * buttonVerticalSpace);

		anim.setDuration(200);
		anim.start();
		
		ImageButton helpButton = new ImageButton(getActivity());
		helpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the flight-mode help page in the browser.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tutorials.example/flight-mode"));
				startActivity(browserIntent);
			}
			
		});
		helpButton.setImageResource(R.drawable.ic_action_help);
		helpButton.setBackground(getActivity().getDrawable(R.drawable.round_button));
		params = new RelativeLayout.LayoutParams(dpToPx(32),
                dpToPx(32));
		// Each help button sits left of the record button (minus 0.15 of its width) and rises
		// slightly less than its option. Flying's rises 2.8 heights against 3, and Walking's 1.3
		// against 1.5, so it lines up beside that option.
		helpButton.setX((int)(recordButtonLocation[0] - recordButtonWidth * 0.15f));
		helpButton.setY(recordButtonLocation[1] - 2*recordButtonHeight);
		layoutView.addView(helpButton, params);
		ObjectAnimator helpAnim = ObjectAnimator.ofFloat(helpButton, "translationY", 
				helpButton.getY() - recordButtonHeight * 2.8f);
		helpAnim.setDuration(200);
		helpAnim.start();
		
		final Button manuelButton = new Button(getActivity());
		manuelButton.setText(" Walking "+"\uD83D\uDEB6"+" ");
		manuelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissLayoutView();
				// Walking starts recording straight away, without flight mode.
				startRecording();
			}
			
		});
		manuelButton.setTextColor(getActivity().getColor(R.color.black));
		manuelButton.setBackground(getActivity().getDrawable(R.drawable.round_button_gray));
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		manuelButton.setX((int)(recordButtonLocation[0] + recordButtonWidth * 0.12f));
		manuelButton.setY(recordButtonLocation[1] - 2*recordButtonHeight);
		layoutView.addView(manuelButton, params);
		ObjectAnimator anim1 = ObjectAnimator.ofFloat(manuelButton, "translationY", 
				manuelButton.getY() - recordButtonHeight * 1.5f);
		anim1.setDuration(200);
		anim1.start();
		
		final ImageButton tutorialButton = new ImageButton(getActivity());
		tutorialButton.setImageResource(R.drawable.ic_action_help);
		tutorialButton.setBackground(getActivity().getDrawable(R.drawable.round_button));
		params = new RelativeLayout.LayoutParams(dpToPx(32),
                dpToPx(32));
		
		tutorialButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tutorials.example/walking"));
				startActivity(browserIntent);
			}
		});
		
		tutorialButton.setX((int)(recordButtonLocation[0] - recordButtonWidth * 0.15f));
		tutorialButton.setY(recordButtonLocation[1] - 2*recordButtonHeight);
		layoutView.addView(tutorialButton, params);
		ObjectAnimator tutorialAnim = ObjectAnimator.ofFloat(tutorialButton, "translationY", 
				tutorialButton.getY() - recordButtonHeight * 1.3f);
		tutorialAnim.setDuration(200);
		tutorialAnim.start();
		
		
	}
	
    private void startTextChangeAnimation() {
    	// Fades the text between white and transparent over 500 ms, reversing forever.
    	// ArgbEvaluator interpolates the colour channels rather than the raw int.
    	colorAnim = ObjectAnimator.ofInt(recordButton, "textColor", Color.WHITE, Color.TRANSPARENT);
    	colorAnim.setDuration(500);
    	colorAnim.setEvaluator(new ArgbEvaluator());
    	colorAnim.setRepeatCount(ValueAnimator.INFINITE);
    	colorAnim.setRepeatMode(ValueAnimator.REVERSE);
    	colorAnim.start();
 
		// The handler and runnable are made once and reused on later calls.
		if (textChangeHandler == null) {
			textChangeHandler = new Handler(getActivity().getMainLooper());
			textChangeRunnable = new Runnable() {

				@Override
				public void run() {
					if (!textChange) return;
					// The text alternates each second. The click handler treats both "Record" and
					// "Take Off" as start.
					if (recordButton.getText().equals("Record")) {
						recordButton.setText("Take Off");
					} else {
						recordButton.setText("Record");
					}
					textChangeHandler.postDelayed(this, 1000);
				}
				
			};
		}

		textChange = true;
		// Removing pending posts first keeps a repeated call from running two loops at once.
		textChangeHandler.removeCallbacks(textChangeRunnable);
		textChangeHandler.postDelayed(textChangeRunnable, 500);
    }
	
	private void startRecording() {
		SensorsHandler sensorsHandler = SensorsHandler.getInstance(getActivity());
		AlarmHandler alarmHandler = AlarmHandler.getInstance(getActivity());
		Activity activity = getActivity();
		sensorsHandler.displayBatterySavingModeAlertIfNeeded(activity);
		// Stops the text-alternating loop; the colour animation is ended at the bottom.
		textChange = false;
		recordButton.setText("Pause");
		recordButton.setTextColor(Color.rgb(255, 165, 0));
		alarmHandler.updateAlarm();
		
		startRecordTime = System.currentTimeMillis();
		// The start time is stored in Settings so onCreate can restore the live window while the
		// alarm runs.
		Settings.latestRecordingTime = startRecordTime;
		
		if (Settings.flightMode(getActivity())) {
			// In flight mode the start time is written into the latest flight header, which is
			// then reloaded so graphs and labels use it.
			databaseHandler.updateLatestFlightModeTime(startRecordTime);
			currentFlightHeader = databaseHandler.getLatestFlightHeader();
		} else {
			currentFlightHeader = null;
		}

		getActivity().getActionBar().setTitle("Recording...");
		activityButton.setEnabled(false);
		// Switches to the live view so updateData queries from the new start time.
		currentSegmentName = null;
		updateData();
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(activity, "CROWDMAG_CHANNEL_ID1")
		        .setSmallIcon(R.drawable.ic_globe)
		        .setContentTitle("CrowdMag")
		        .setContentText("Magtivity Started")
		        .setOngoing(false)
		        .setStyle(new NotificationCompat.BigTextStyle().bigText("Magtivity Started"))
		        .setTicker("Magtivity Started");
		
		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(activity, MainActivity.class);
		// The notification's tap intent carries this flag to MainActivity.
		resultIntent.putExtra("status_notify", true);
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
		stackBuilder.addParentStack(MainActivity.class);


		// Adds the Intent to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		// Gets a PendingIntent containing the entire back stack
		PendingIntent resultPendingIntent =
		        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
		        stackBuilder.getPendingIntent(0,
		            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
		        stackBuilder.getPendingIntent(
				        0,
				        PendingIntent.FLAG_UPDATE_CURRENT
			);
		mBuilder.setContentIntent(resultPendingIntent);

		NotificationManager mNotificationManager =
		    (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = mBuilder.build();
		// A notification channel is required from API 26. It is created with no sound, and
		// re-creating it on later recordings reuses the same ID.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel =
					new NotificationChannel(
							"CROWDMAG_CHANNEL_ID1",
							"CROWDMAG_CHANNEL",
							NotificationManager.IMPORTANCE_DEFAULT
					);
			channel.setSound(null, null);
			channel.setDescription("crowdmag channel for crowdmag notifications");
			mNotificationManager.createNotificationChannel(channel);
		}
		
		// Uses the same ID as RecordingService, so a later post with that ID replaces this
		// notification instead of stacking.
		mNotificationManager.notify(RecordingService.RECORDING_NOTIFICATION_ID, notification);

		// end() jumps the blink animation to its final value, so the orange recording colour is
		// applied again after it.
		if (colorAnim != null) {
			colorAnim.end();
			recordButton.setTextColor(Color.rgb(255, 165, 0));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		v = LayoutInflater.from(getActivity()).inflate(R.layout.mydata_fragment, null);
		
		// After a location permission change, if the permission is granted, my-location is enabled
		// and the camera jumps once to the first fix at zoom 14; the listener then removes itself.
		if(Settings.myLocationPremissionChanged) {
			if (getContext().checkCallingOrSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				if (map != null) {
				map.setMyLocationEnabled(true);
				
				map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
					
					@Override
					public void onMyLocationChange(Location location) {
						map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), 
								location.getLongitude()), 14));
						map.setOnMyLocationChangeListener(null);
					}
				});
				}
			}
		}
	
		scaleColors = (LinearLayout) v.findViewById(R.id.scale_colors);
		lowerBound = (TextView) v.findViewById(R.id.lowerbound);
		upperBound = (TextView) v.findViewById(R.id.upperbound);
		
		mapView = v.findViewById(R.id.mydata_map);
		graphView = v.findViewById(R.id.mydata_graph);
		
		// Fills the colour legend strip before any data arrives.
		drawScaleColors();
		
		RadioGroup rg = (RadioGroup) v.findViewById(R.id.channel_radiogroup);
		// Radio buttons are created in Channel order, so a button's index equals the channel
		// index.
		for (Channel channel : Channel.values()) {
			RadioButton rb = new RadioButton(getActivity());
			rb.setText(channel.toString());
			rb.setTextColor(Color.DKGRAY);
			rg.addView(rb);
		}
		
		((RadioButton)rg.getChildAt(currentChannel)).setChecked(true);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            	// This will get the radiobutton that has changed in its check state
                RadioButton checkedRadioButton = (RadioButton)group.findViewById(checkedId);
                // This puts the value in currentChannel
                currentChannel = group.indexOfChild(checkedRadioButton);
                // Now since the value has changed, call updateMarkers
                updateMarkers();
            }
		});
		
		formatButton = (ToggleButton) v.findViewById(R.id.data_format_button);
		// Shows either the map or the graphs. Each change is appended to Settings.prevActions,
		// which toggleFormat depends on.
		formatButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Settings.prevActions.add("FormatToggle");
				if (isChecked) {
					mapView.setVisibility(View.GONE);
					graphView.setVisibility(View.VISIBLE);
				} else {
					mapView.setVisibility(View.VISIBLE);
					graphView.setVisibility(View.GONE);
				}
			}
		});
		
		recordButton = (Button) v.findViewById(R.id.record_button);
		AlarmHandler alarmHandler = AlarmHandler.getInstance(getActivity());
		// If an alarm is already running, the button shows the recording state.
		if (alarmHandler.isAlarmUp()) {
			recordButton.setText("Pause");
			recordButton.setTextColor(Color.rgb(255, 165, 0));
		}
		recordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final SensorsHandler sensorsHandler = SensorsHandler.getInstance(getActivity());
				final Activity activity = getActivity();
				// The button's text is its state. "Record" and "Take Off" start a recording;
				// anything else, meaning "Pause", opens the pause menu.
				if (recordButton.getText().equals("Record") || recordButton.getText().equals("Take Off")) {
					// Each check returns early when it had to show an alert: location off,
					// spoofing detected, or exact alarms not allowed.
					if (sensorsHandler.dispalyLocationAlertIfNeeded(activity)) return;
					if (sensorsHandler.displayLocationSpoofingAlertIfNeeded(activity, false)) return;
					AlarmHandler alarmHandler = AlarmHandler.getInstance(activity);
					if (!alarmHandler.canScheduleAlarms()) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    		dialog.setMessage(Html.fromHtml(getString(R.string.backgroundreporting_helpmessage), 
                    		        Html.FROM_HTML_MODE_LEGACY));
                    	} else {
                    		dialog.setMessage(Html.fromHtml(getString(R.string.backgroundreporting_helpmessage)));
                    	}
						dialog.setTitle("Permission Required").setMessage("To be able to record, please grant the alarm permission to CrowdMag in the device settings. "
								+ "Also if you haven't done so already, set the location permission for CrowdMag in the device settings to allow all the time. "
								+ "That way we can get your location when the app is in the background while recording. ")
                        	.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
	                    		public void onClick(final DialogInterface d, final int id) {
	                    			// This action string opens the system screen for granting
	                    			// exact-alarm permission.
	                    			Intent intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
	                    			activity.startActivity(intent);
	                    			d.cancel();
	                    		}
                    		});
	                            AlertDialog backgroundDialog = dialog.create();
	                            backgroundDialog.show();
	                            TextView okText = (TextView)backgroundDialog.findViewById(android.R.id.button1);
	                            okText.setTextSize(22);
	                            okText.setTextColor(getResources().getColor(R.color.light_blue));
	                            return;
					}
					// Outside flight mode the Walking or Flying menu decides. In flight mode the
					// code falls through to startRecording.
					if (!Settings.flightMode(getActivity())) {
						displayRecordSelection();
						return;
					}
				} else {
					// Pausing stops the alarm at once; the pause menu then restarts it or stops
					// the session.
					alarmHandler.stopAlarm();
					displayPauseSelection();
					return;
				}
				
				startRecording();
				
			}
			
		});
		
		// In the live view with flight mode on, the latest header is loaded, and the button blinks
		// until recording starts.
		if (Settings.flightMode(getActivity())) {
			if (currentSegmentName == null) currentFlightHeader = databaseHandler.getLatestFlightHeader();
			if (!AlarmHandler.getInstance(getActivity()).isAlarmUp()) startTextChangeAnimation();
		}
		
		// Bound labels and graphs are drawn from the enum's retained state, which can predate this
		// view.
		if (map != null) {
			Channel channel = Channel.values()[currentChannel];
			lowerBound.setText(channel.min + channel.units);
			upperBound.setText(channel.max + channel.units);
			createGraphs();
		}
		
		final Spinner spinner = (Spinner) v.findViewById(R.id.layer_spinner);
		// This array's order matches MapLayer.values(), since the listener turns an index into a
		// constant.
		final String[] mapLayerNames = {
				MapLayer.NO_LAYER.toString(),
				MapLayer.EMAG.toString(),
				MapLayer.WMM.toString()
				};
		final IconSpinnerAdapter adapter = new IconSpinnerAdapter(getActivity(), 
				mapLayerNames, 
				new Integer[] { R.drawable.ic_googlemap, R.drawable.ic_emag, R.drawable.ic_wmm });
		spinner.setAdapter(adapter);
		// The previous layer choice is restored in the spinner.
		spinner.setSelection(adapter.getPosition(currentMapLayer.toString()));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				String selectedItem = adapter.getItem(position);
				int selectedLayerIndex = 0;
				for (int i=0; i<mapLayerNames.length; i++) {
					if (selectedItem.equals(mapLayerNames[i])) {
						selectedLayerIndex = i;
						break;
					}
				}
				MapLayer selectedLayer = MapLayer.values()[selectedLayerIndex];
				// Rebuilding only on a real change means the callback for the restored selection
				// does not redraw the map.
				if (selectedLayer != currentMapLayer) {
					currentMapLayer = selectedLayer;
					updateData();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		ImageButton layerButton = (ImageButton) v.findViewById(R.id.layer_button);
		layerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The image button simply opens the spinner's dropdown.
				spinner.performClick();
			}
			
		});
		
		summaryButton  = (ImageButton) v.findViewById(R.id.summary_button);
		checkToEnableSummaryButton();
		summaryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				showSummary();
			}
			
		});
		
		return v;
	}
	
	private Bitmap getImageFromView(View view, Bitmap underBitmap) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The bitmap takes the view's current size, so the view must be laid out. A supplied
		// underBitmap is stretched to fill it; failing that, the view's background or plain black
		// is used. The view is then drawn on top.
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(b);
	    Drawable bgDrawable = view.getBackground();
	    if (underBitmap != null) {
	        c.drawBitmap(underBitmap, new Rect(0, 0, underBitmap.getWidth(), underBitmap.getHeight()), new Rect(0, 0, view.getWidth(), view.getHeight()), null);
	    } else if (bgDrawable != null){
	        bgDrawable.draw(c);
	    }
	    else {
	        c.drawColor(Color.BLACK);
	    }

	    view.draw(c);
	    b.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		return b;
	}
	
	private void showSummary() {
		// Summaries exist only for saved magtivities.
		if (currentSegmentName == null) return;
		// The graphs are made visible so their containers get laid out; the listener below fires
		// on that layout.
		mapView.setVisibility(View.GONE);
		graphView.setVisibility(View.VISIBLE);
		
		// Saved so the camera can be restored after framing the markers for the snapshot.
		final CameraPosition cameraPosition = map.getCameraPosition();
		graphView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		    	// Removed at the first layout, so the layouts of the next 100 ms do not post more
		    	// captures.
		    	graphView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
		             @Override
		             public void run() {

		        		LinearLayout graphLayout = null;
		        		Channel channel = Channel.values()[currentChannel];
		        		// Captures the graph of the channel currently selected.
		        		switch (channel) {
		        		case F:
		        			graphLayout = (LinearLayout) v.findViewById(R.id.fmag_graph);
		        			break;
		        		case H:
		        			graphLayout = (LinearLayout) v.findViewById(R.id.hmag_graph);
		        			break;
		        		case Z:
		        			graphLayout = (LinearLayout) v.findViewById(R.id.zmag_graph);
		        			break;
		        		}
		        		// H and Z legends are turned on for the capture and off again afterwards.
		        		// The F graph already shows its legend in flight mode.
		        		if (currentFlightHeader != null) {
			        			((LineGraphView)((LinearLayout) v.findViewById(R.id.hmag_graph)).getChildAt(0)).setShowLegend(true);
			        			((LineGraphView)((LinearLayout) v.findViewById(R.id.zmag_graph)).getChildAt(0)).setShowLegend(true);
		        		}
		        		final Bitmap graphImage = getImageFromView(graphLayout, null);
		        		
		        		// Receives message 0 from moveCameraMapToMarkers once the framing is done,
		        		// then waits 400 ms before taking the snapshot.
		        		Handler mapHandler = new Handler(Looper.getMainLooper()) {
		        			
		        			@Override
		        			public void handleMessage(Message message) {
		        				Handler handler = new Handler(Looper.getMainLooper());
		        				handler.postDelayed(new Runnable() {

									@Override
									public void run() {
										if (map != null) map.setOnMapLoadedCallback(null);
										
										
				        				final GoogleMap.SnapshotReadyCallback c = new GoogleMap.SnapshotReadyCallback() {

				        			        @Override
				        			        public void onSnapshotReady(Bitmap snapshot) {
				        			        	// The map view is shown again with its container and
				        			        	// layer button hidden, and the camera is put back.
				        			        	// The next layout then draws the view over the
				        			        	// snapshot.
				        			        	mapView.setVisibility(View.VISIBLE);
				        			        	v.findViewById(R.id.map_container).setVisibility(View.GONE);
				        			        	v.findViewById(R.id.layer_button).setVisibility(View.GONE);
				        			        	graphView.setVisibility(View.GONE);
				        			    		if (map != null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(cameraPosition.target.latitude, 
				        			    				cameraPosition.target.longitude), cameraPosition.zoom));
				                				mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

													@Override
													public void onGlobalLayout() {
														mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						        			        	Bitmap mapImage = getImageFromView(mapView, snapshot);
							        			        showSummaryWithImages(graphImage, mapImage);
							        			        // Visibility follows the format toggle again, so the
							        			        // screen returns to what the user had.
							        			        v.findViewById(R.id.map_container).setVisibility(View.VISIBLE);
							        			        v.findViewById(R.id.layer_button).setVisibility(View.VISIBLE);
							    				    	if (formatButton.isChecked()) {
							    				    		mapView.setVisibility(View.GONE);
							    				    		graphView.setVisibility(View.VISIBLE);
							    				    	} else {
							    				    		mapView.setVisibility(View.VISIBLE);
							    				    		graphView.setVisibility(View.GONE);
							    				    	}
							    				    	if (currentFlightHeader != null) {
						        			        		((LineGraphView)((LinearLayout) v.findViewById(R.id.hmag_graph)).getChildAt(0)).setShowLegend(false);
						        			        		((LineGraphView)((LinearLayout) v.findViewById(R.id.zmag_graph)).getChildAt(0)).setShowLegend(false);
							    				    	}
													} 
												});
				        			        }
				        			        
				        			    };
				        			    if (map != null) map.snapshot(c);
				    			
										
									}
				        			
				        		}, 400);

		        			}
		        		};
		        		
		                // Frames the markers without animation; the handler above continues the
		                // capture when framing finishes.
		                moveCameraMapToMarkers(false, mapHandler);
		             }
		        }, 100);
		        
		        
		    }
		});
	}
	
	private void showSummaryWithImages(Bitmap graphImage, Bitmap mapImage) {
		final View summaryView = LayoutInflater.from(getActivity()).inflate(R.layout.summary, null);
		
    	// The count uses the same filter as the displayed data.
    	String numMags = databaseHandler.getPlotData(currentSegmentName, filtered, false).size()+"";
    	int numToReduce = 14;
    	String segmentName = currentSegmentName;
    	// Names of 14 or more characters are cut to their first 14 plus "...". A 20-character name
    	// shows as 14 characters and an ellipsis.
    	if (currentSegmentName.length() >= numToReduce) {
    		segmentName = currentSegmentName.substring(0, numToReduce)+ "...";
    	}
    	final String magtivityText;
    	if (numMags.equals("1")) {
    		magtivityText = segmentName + "\n" + numMags + " magpoint!";
    	} else {
    		// Counts other than 1 get US digit grouping; 12345 becomes "12,345".
    		numMags = NumberFormat.getNumberInstance(Locale.US).format(Integer.parseInt(numMags));
    		magtivityText = segmentName + "\n" + numMags + " magpoints!";
    	}       	
		
		((TextView)summaryView.findViewById(R.id.summary_title)).setText(magtivityText);
		
		((ImageView)summaryView.findViewById(R.id.summary_graph_view)).setImageBitmap(graphImage);
		((ImageView)summaryView.findViewById(R.id.summary_map_view)).setImageBitmap(mapImage);

    	AlertDialog.Builder summaryDialog = new AlertDialog.Builder(getActivity(),
    			AlertDialog.THEME_HOLO_LIGHT);
    	summaryDialog.setView(summaryView)
    	.setCancelable(false)
    	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int which) {
				d.cancel();
			}
		})
		.setNegativeButton("Share", null);

       	final AlertDialog shareDialog = summaryDialog.create();
       	shareDialog.create();
        shareDialog.show();
        
        shareDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			
        	@Override
			public void onClick(View view) {
        		try {
            	Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        		shareIntent.setType("text/plain");
        		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
        				"Woohoo… Fun to be part of magnetic mapping ! #CrowdMagApp. http://link.example/share");

        		Bitmap shareBitmap = getImageFromView(summaryView.findViewById(R.id.share_summary_image_view), null);
        		// Each share writes the same file in the external cache, replacing the previous
        		// image.
        		File file = new File(getActivity().getExternalCacheDir().getAbsolutePath(), "CrowdMagSummary.png");
        		FileOutputStream out = new FileOutputStream(file);
        		shareBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        		out.flush();
        		out.close();
        		
        		// The authority string must match a FileProvider declared for the app, or
        		// getUriForFile fails.
        		Uri uri = FileProvider.getUriForFile(getActivity(), "gov.priretec.ngdc.wmm2", file);

        		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

				startActivity(Intent.createChooser(shareIntent, "Share via"));
        		
        		} catch (IOException ioe) {
        			Toast.makeText(getActivity(), "Error saving image file", Toast.LENGTH_LONG).show();
        		}
        		
			}
		});

        
        // button1 is the positive (Ok) button and button2 the negative (Share) one, both styled
        // after show().
        TextView okText = (TextView)shareDialog.findViewById(android.R.id.button1);
        okText.setTextSize(22);
        okText.setTextColor(getResources().getColor(R.color.light_blue));
        
        TextView shareText = (TextView)shareDialog.findViewById(android.R.id.button2);
        shareText.setTextSize(22);
        shareText.setTextColor(getResources().getColor(R.color.light_blue));
        
	}
	
	@Override
    protected void setUpMap() {
		// With location permission, my-location is enabled and the camera jumps once to the first
		// fix. updateData then draws everything onto the map.
		if (getContext().checkCallingOrSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			map.setMyLocationEnabled(true);
			
			map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
				
				@Override
				public void onMyLocationChange(Location location) {
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), 
							location.getLongitude()), 14));
					map.setOnMyLocationChangeListener(null);
				}
			});
		}
		updateData();
	}
	
	private void createGraphs() {
		// Each channel keeps a fixed colour: F red, H cyan, Z green.
		createGraph(Channel.F, Color.RED, (LinearLayout) v.findViewById(R.id.fmag_graph));
		createGraph(Channel.H, Color.CYAN, (LinearLayout) v.findViewById(R.id.hmag_graph));
		createGraph(Channel.Z, Color.GREEN, (LinearLayout) v.findViewById(R.id.zmag_graph));
	}

	private void checkToEnableSummaryButton() {
		// The summary button is dimmed (alpha 75 of 255) and unclickable in the live view. It is
		// also off for a saved magtivity with no markers and no flight header, where there is
		// nothing to frame.
		if (currentSegmentName == null) {
			summaryButton.setClickable(false);
			summaryButton.setImageAlpha(75);
		} else if (markers.isEmpty() && currentFlightHeader == null) {
			summaryButton.setClickable(false);
			summaryButton.setImageAlpha(75);
		} else {
			summaryButton.setClickable(true);
			summaryButton.setImageAlpha(255);
		}
	}
	
	private BitmapDescriptor cropBitmap(int layerImage, double widthRatio, double heightRatio) {
    	// Crops the centre of a drawable. Example: a 1000-pixel-high image at ratio 0.665 keeps
    	// 665 rows starting at row 167; ratio 1.0 keeps the full width.
    	Bitmap src = BitmapFactory.decodeResource(getResources(), layerImage);
    	int width = src.getWidth();
    	int height = src.getHeight();
    	int newWidth = (int) (width * widthRatio);
    	int newHeight = (int) (height * heightRatio);
    	Bitmap dst = Bitmap.createBitmap(src, (width-newWidth)/2, (height-newHeight)/2, newWidth, newHeight);
    	return BitmapDescriptorFactory.fromBitmap(dst);
	}
	
	private void addMapLayer() {
		if (map == null) return;
		// updateData calls this right after map.clear(), so overlays never pile up. Each layer is
		// two halves, west of 0 and east of 0, spanning latitudes -89.4 to 89.4. EMAG is half
		// transparent, while WMM is drawn opaque.
		switch (currentMapLayer) {
		case EMAG:
			GroundOverlayOptions emag1 = new GroundOverlayOptions()
			.image(cropBitmap(R.drawable.emag1, 1.0, 0.665))
			.positionFromBounds(
					new LatLngBounds(new LatLng(-89.4, -179.9), //southwest corner
							new LatLng(89.4, 0.0))) //northeast corner
			.transparency(0.5f);

			map.addGroundOverlay(emag1);

			GroundOverlayOptions emag2 = new GroundOverlayOptions()
			.image(cropBitmap(R.drawable.emag2, 1.0, 0.665))
			.positionFromBounds(
					new LatLngBounds(new LatLng(-89.4, 0.0),
							new LatLng(89.4, 179.9)))
			.transparency(0.5f);

			map.addGroundOverlay(emag2);
			break;
		case WMM:
			GroundOverlayOptions wmm1 = new GroundOverlayOptions()
			.image(cropBitmap(R.drawable.wmm1, 1.0, 0.665))
			.positionFromBounds(
					new LatLngBounds(new LatLng(-89.4, -179.9),
							new LatLng(89.4, 0.0)));

			map.addGroundOverlay(wmm1);

			GroundOverlayOptions wmm2 = new GroundOverlayOptions()
			.image(cropBitmap(R.drawable.wmm2, 1.0, 0.665))
			.positionFromBounds(
					new LatLngBounds(new LatLng(-89.4, 0.0),
							new LatLng(89.4, 179.9)));

			map.addGroundOverlay(wmm2);
			break;
		default:
			break;
		}
	}

	private void addFlightModeOverlay() {

		// Needs both a flight header and a map. These markers stay out of the markers list, so
		// index alignment is kept.
		if (currentFlightHeader == null || map == null) return;
		
		MarkerOptions markerOptions;
		
		LatLng startAirPort = AirPortHashMap.getLatLngFromAirPortName(currentFlightHeader.getStartLoc());
		LatLng endAirPort = AirPortHashMap.getLatLngFromAirPortName(currentFlightHeader.getEndLoc());
		
		markerOptions = new MarkerOptions().position(startAirPort).anchor(0.5f, 0.5f).alpha(0.5f);
		Marker startingAirPortMarker = map.addMarker(markerOptions);
        startingAirPortMarker.setTitle("Starting Airport");
        startingAirPortMarker.setSnippet(currentFlightHeader.getStartLoc());
        // Airport markers are black dots drawn on a 75 px bitmap at half opacity.
        Bitmap bmp = Bitmap.createBitmap(75, 75, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        canvas.drawOval(new RectF(0, 0, 56, 56), paint);
        startingAirPortMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
        
        // Frames the route once, on the first rebuild after zoomToAirport is set.
        if (zoomToAirport) {
			moveCameraMapToMarkers(true, null);
			zoomToAirport = false;
		}

		markerOptions = new MarkerOptions().position(endAirPort).anchor(0.5f, 0.5f).alpha(0.5f);
		
		Marker endAirPortMarker = map.addMarker(markerOptions);
		endAirPortMarker.setTitle("Destination Airport");
		endAirPortMarker.setSnippet(currentFlightHeader.getEndLoc());
		bmp = Bitmap.createBitmap(75, 75, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bmp);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		canvas.drawOval(new RectF(0, 0, 56, 56), paint);
		endAirPortMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
		
		// geodesic(true) makes the route line follow the great circle between the airports.
		map.addPolyline(new PolylineOptions()
		     .add(startAirPort, endAirPort)
		     .width(5)
		     .color(getResources().getColor(R.color.trans_black))
		     .geodesic(true));
		
	}
	
    private void updateData() {
    	List<DatabaseHandler.DatabaseContainer> containers;
    	// The live view queries from startRecordTime to now; otherwise the saved magtivity is
    	// queried by name.
    	if (currentSegmentName == null) {
    		containers = databaseHandler.getPlotData(startRecordTime, System.currentTimeMillis(), filtered, true);
    	} else {
    		containers = databaseHandler.getPlotData(currentSegmentName, filtered, true);
    	}
    	markers.clear();
    	// Clearing the map removes every marker, overlay and polyline, so the layer and flight
    	// overlay are added back immediately.
    	if (map != null) map.clear();
    	addMapLayer();
    	addFlightModeOverlay();
    	
    	times.clear();
    			
        List<Integer> fValuesList = new ArrayList<Integer>();
        List<Integer> hValuesList = new ArrayList<Integer>();
        List<Integer> zValuesList = new ArrayList<Integer>();
    	
    	int size = containers.size();
    	for (int i=0; i<size; i++) {
    		DatabaseHandler.DatabaseContainer container = containers.get(i);
    		// F is computed from x, y and z, H from x and y, and Z is the raw z; all three are
    		// truncated to int.
    		times.add(container.getTimestamp());
    		fValuesList.add((int)WMMCalc.calculateF(container.getX(),
    				container.getY(), container.getZ()));
    		hValuesList.add((int)WMMCalc.calculateH(container.getX(),
    				container.getY()));
    		zValuesList.add((int)container.getZ());
			
    		if (container.isLocValid() && map != null) {
    			LatLng latlon = new LatLng(container.getLatitude(), 
    					container.getLongitude());
    			
    			MarkerOptions markerOptions = new MarkerOptions().position(latlon)
    
    			.anchor(0.5f, 0.5f);
    			Marker marker = map.addMarker(markerOptions);
    			markers.add(marker);

    		} else {
    			// A null placeholder keeps markers index-aligned with times and the channel
    			// values.
    			markers.add(null);
    		}
    	}
    	
    	// The channel lists and min/max are replaced before updateMarkers colours the markers
    	// against the new range.
    	Channel.F.setValues(fValuesList);
    	Channel.H.setValues(hValuesList);
    	Channel.Z.setValues(zValuesList);
    	
    	updateMarkers();
    	
    	createGraphs();
    	
    	checkToEnableSummaryButton();
    }
    
    private void addSinglePoint(DatabaseHandler.DatabaseContainer container) {
    	
    	// Must match the radio selection, because only the visible channel's range change triggers
    	// recolouring.
    	Channel currentVisibleChannel = Channel.values()[currentChannel];
    	
    	Marker marker = null;
		if (container.isLocValid() && map != null) {
			LatLng latlon = new LatLng(container.getLatitude(), 
					container.getLongitude());
			
			MarkerOptions markerOptions = new MarkerOptions().position(latlon)
					.anchor(0.5f, 0.5f);
			
			marker = map.addMarker(markerOptions);
    		markers.add(marker);

		} else {
			markers.add(null);
		}
    	
    	boolean changedMinMax = false;
    	
        int fMag = (int)WMMCalc.calculateF(container.getX(),
    			container.getY(), container.getZ());
        int hMag = (int)WMMCalc.calculateH(container.getX(),
    			container.getY());
        int zMag = (int)container.getZ();
        long time = container.getTimestamp();
        	
    	// The timestamp, marker and channel values are appended before any updateMarkers call.
    	// That call reads every index, including this new one.
    	times.add(time);
    	
    	// If the visible channel's min or max moved, every marker, the new one included, is
    	// recoloured against the new range.
    	if (Channel.F.addValue(fMag)) {
    		if (Channel.F == currentVisibleChannel) {
    			updateMarkers();
    			changedMinMax = true;
    		}
    	}
    	
    	if (Channel.H.addValue(hMag)) {
    		if (Channel.H == currentVisibleChannel) {
    			updateMarkers();
    			changedMinMax = true;
    		}
    	}
    	
    	if (Channel.Z.addValue(zMag)) {
    		if (Channel.Z == currentVisibleChannel) {
    			updateMarkers();
    			changedMinMax = true;
    		}
    	}
    	// Otherwise only the new marker is styled, coloured against the unchanged range.
    	if (marker != null && !changedMinMax) {
    		marker.setTitle(currentVisibleChannel.title);
    		int mag = 0;
    		switch (currentVisibleChannel) {
    		case F:
    			mag = fMag;
    			break;
    		case H:
    			mag = hMag;
    			break;
    		case Z:
    			mag = zMag;
    			break;
    		}
    		marker.setSnippet(mag+" "+currentVisibleChannel.units+" "+dateFormat.format(time));
        	Bitmap bmp = Bitmap.createBitmap(75, 75, Bitmap.Config.ARGB_8888);
        	Canvas canvas = new Canvas(bmp);
        	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        	paint.setColor(calcRGBScaleValue(mag, currentVisibleChannel.min, currentVisibleChannel.max));
        	canvas.drawOval(new RectF(0, 0, 56, 56), paint);
        	marker.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
    	}
    	
    	// The F series serves as the test for all three. If it is missing, createGraphs builds
    	// every graph from the full lists, which already hold this point, and the method returns.
    	if (!Channel.F.addToSeries(fMag, time)) {
    		//the series may not have been created yet (first data point
    		//or flightmode), so the graphs need to be recreated
        	createGraphs();
        	v.invalidate();
        	return;
    	} else {
    		((MagGraphView)((ViewGroup) v.findViewById(R.id.fmag_graph)).getChildAt(0)).redrawAll();
    	}
    	
    	Channel.H.addToSeries(hMag, time);
    	((MagGraphView)((ViewGroup) v.findViewById(R.id.hmag_graph)).getChildAt(0)).redrawAll();
    	
    	Channel.Z.addToSeries(zMag, time);
    	((MagGraphView)((ViewGroup) v.findViewById(R.id.zmag_graph)).getChildAt(0)).redrawAll();
    	
    	v.invalidate();
    }
    
    private void createGraph(Channel channel, int color, LinearLayout container) {
    	int size = channel.values.size();
    	// Outside flight mode, a channel without data gets an empty container and no series. In
    	// flight mode the graph is built anyway so the model series can show.
    	if (! Settings.flightMode(getActivity()) && size <= 0) {
    		container.removeAllViews();
    		channel.setSeries(null);
    		return;
    	}
    	LineGraphView graphView = new MagGraphView(getActivity(), channel.title+" ("+channel.units+")");
    	graphView.getGraphViewStyle().setHorizontalLabelsColor(getResources().getColor(R.color.light_blue));
    	graphView.getGraphViewStyle().setTextSize(40);
    	if (currentFlightHeader != null) {
    		LatLng start = AirPortHashMap.getLatLngFromAirPortName(currentFlightHeader.getStartLoc());
    		LatLng end = AirPortHashMap.getLatLngFromAirPortName(currentFlightHeader.getEndLoc());
    		// The model series is sampled at the points returned along the great circle between
    		// the airports, so the number of values follows positions.size().
    		List<LatLng> positions = GreatCircleCalculator.latLngsAlongGreatCircle(start, end, 10);
    		int numToPlot = positions.size();
    		WMMCalc wmmCalc = WMMCalc.getInst();
    		MagGraphViewData[] values = new MagGraphViewData[numToPlot];
    		long flightDuration = currentFlightHeader.getFlightDuration();
    		long startTime = currentFlightHeader.getStartTime();
    		// Example: a duration of 9,000,000 ms over 10 points gives 900,000 ms steps. The last
    		// point sits 8,100,000 ms after the start, and that is the value stored in
    		// endFlightTimeForX.
    		long timeTick = flightDuration / numToPlot;
    		startFlightTimeForX = startTime;
    		for (int i=0; i<numToPlot; i++) {
    			LatLng latLng = positions.get(i);
    			// The GMT date of each point's own time is split into fields. Month and day are
    			// passed one lower, so they reach calcGeoMag zero-based.
    			String[] ymd = flightModeDateFormat.format(new Date(startTime)).split("-");
    			int year = Integer.parseInt(ymd[0]);
    			int month = Integer.parseInt(ymd[1]) - 1;
    			int day = Integer.parseInt(ymd[2]) - 1;
    			WMMCalc.DataContainer dataContainer = wmmCalc.calcGeoMag(latLng.latitude, latLng.longitude, 
    					year, month, day, 10.5);
    			double value = 0.0;
    			switch (channel) {
        		case F:
        			value = dataContainer.getIntensity();
        			break;
        		case H:
        			value = dataContainer.getHorizontalIntensity();
        			break;
        		case Z:
        			value = dataContainer.getVerticalIntensity();
        			break;
        		}
    			// The X value is the point's time, so the model series shares the time axis with
    			// the recorded data.
    			values[i] = new MagGraphViewData(startTime, value);
    			startTime += timeTick;
    			
    		}
    		endFlightTimeForX = startTime - timeTick;
			GraphViewSeries.GraphViewSeriesStyle wmmStyle = new GraphViewSeries.GraphViewSeriesStyle();
			wmmStyle.color = Color.GRAY;
			wmmStyle.thickness = -1;
    		GraphViewSeries wmmSeries = new GraphViewSeries("WMM", wmmStyle, values);
    		graphView.addSeries(wmmSeries);
    	}
    	
    	// The recorded series pairs times.get(i) with the channel value i and depends on both
    	// lists having equal length.
    	MagGraphViewData[] values = new MagGraphViewData[size];
    	for (int i=0; i<size; i++) {
    		values[i] = new MagGraphViewData(times.get(i),
    				channel.values.get(i));
    	}
		GraphViewSeries.GraphViewSeriesStyle magSeriesStyle = new GraphViewSeries.GraphViewSeriesStyle();
		magSeriesStyle.color = color;
		magSeriesStyle.thickness = -1;
    	GraphViewSeries series = new GraphViewSeries("My Data", magSeriesStyle, values);
		graphView.setDrawDataPoints(true);
    	
    	graphView.addSeries(series);
    	graphView.getGraphViewStyle().setLegendWidth(210);
    	// Only the F graph shows a legend, and only when a flight header is present.
    	if (currentFlightHeader != null && channel == Channel.F) {
    		graphView.setShowLegend(true);
    	} else {
    		graphView.setShowLegend(false);
    	}

    	// Stored so addSinglePoint can append later points to this series.
    	channel.setSeries(series);
    	
    	container.removeAllViews();
    	container.addView(graphView);
    }

	@Override
	public void onPause() {
		super.onPause();
		
		// Live points stop arriving while the fragment is paused; onResume re-registers the
		// listener and reloads.
		databaseHandler.setOnDatabaseListener(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// A magtivity queued in Settings by another screen is loaded once, then cleared.
		if (Settings.magtivityToLoad != null) {
			setCurrentSegmentName(Settings.magtivityToLoad);
			Settings.magtivityToLoad = null;
		}
		
		if (getContext().checkCallingOrSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			if (map != null) map.setMyLocationEnabled(true);
		}

		// Plots new points as they arrive, thinning them out as the number of markers grows
		Handler databaseListener = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				if (msg.obj == null) return;
				int numOfMarkers = markers.size();
				// Example: with 700 markers the limit is 3, so every third message is plotted. At
				// exactly 300 no condition matches, so the previous limit stays.
				if (numOfMarkers < 300) toPlotCounterMax = 1;
				if (numOfMarkers > 300) toPlotCounterMax = 2;
				if (numOfMarkers > 600) toPlotCounterMax = 3;
				if (numOfMarkers > 900) toPlotCounterMax = 4;
				if (numOfMarkers > 1200) toPlotCounterMax = 5;
				if (numOfMarkers > 1500) toPlotCounterMax = 6;
				toPlotCounter++;
				if (toPlotCounter < toPlotCounterMax) {
					return;
				} else {
					toPlotCounter = 0;
				}
				// arg1 == 1 marks a reading that passed the filter. Skipped points have already
				// advanced the thinning counter.
				boolean madeIt = (msg.arg1 == 1) ? true : false;
				if (!madeIt && filtered) {
					return;
				}
				addSinglePoint((DatabaseHandler.DatabaseContainer)msg.obj);
			}
			
		};

		databaseHandler.setOnDatabaseListener(databaseListener);

		// A full reload picks up anything that arrived while the fragment was paused.
		updateData();
	}
	
	public void toggleFormat() {
		// setChecked runs the toggle listener, which appends "FormatToggle". The posted task
		// removes the last entry on a later main-loop turn, so a programmatic toggle leaves no
		// record.
		formatButton.setChecked(!formatButton.isChecked());
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(() -> Settings.prevActions.remove(Settings.prevActions.size() - 1));
	}
	
	private void updateMarkers() {
		
		int size = markers.size();
		
    	Channel currentVisibleChannel = Channel.values()[currentChannel];
    	
    	// The bound labels show the visible channel's current range.
    	lowerBound.setText(currentVisibleChannel.min + currentVisibleChannel.units);
    	upperBound.setText(currentVisibleChannel.max + currentVisibleChannel.units);

    	Marker markerToShow = null;
    	for (int i=0; i<size; i++) {
    		// The value at index i belongs to marker i; null markers are skipped but keep their
    		// index.
    		int mag = currentVisibleChannel.values.get(i);
    		Marker marker = markers.get(i);
    		if (marker != null) {
        		// A marker whose info window is open is remembered and reopened after the update,
        		// so its refreshed snippet is shown.
        		if (marker.isInfoWindowShown()) markerToShow = marker;
        		marker.setTitle(currentVisibleChannel.title);
        		marker.setSnippet(mag+" "+currentVisibleChannel.units+" "+dateFormat.format(times.get(i)));
            	Bitmap bmp = Bitmap.createBitmap(75, 75, Bitmap.Config.ARGB_8888);
            	Canvas canvas = new Canvas(bmp);
            	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            	paint.setColor(calcRGBScaleValue(mag, currentVisibleChannel.min, currentVisibleChannel.max));
            	canvas.drawOval(new RectF(0, 0, 56, 56), paint);
            	marker.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
    		}
    	}
    	if (markerToShow != null) markerToShow.showInfoWindow();
	}
	
	private void drawScaleColors() {
		// Builds 21 blocks (values 0 through 20), each 10 dp high with weight 1/20. They are
		// coloured by the same function as the markers, so the strip runs from blue at the low end
		// to red at the high end.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				0,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()),
				(float) 1/MAX_VALUE);
		for (int i=0; i<=MAX_VALUE; i++) {
			FrameLayout myFrame = new FrameLayout(getActivity());
			myFrame.setLayoutParams(layoutParams);
			myFrame.setBackgroundColor(calcRGBScaleValue(i, MIN_VALUE, MAX_VALUE));
			scaleColors.addView(myFrame);
		}
	}

	/**
	 * These bounds serve only the legend strip; markers use the channel's own min and max.
	 */
	private final static int MIN_VALUE = 0;
	private final static int MAX_VALUE = 20;
	
	/**
	 * Maps value in [min, max] to a hue. max gives 0 (red). min gives 0.35 plus a 0.3 step, so
	 * 0.65 (234°). Example with min 0 and max 20: value 20 gives hue 0, value 10 gives 0.175
	 * (63°), and value 9 gives 0.1925 + 0.3 = 0.4925 (177°). The colour therefore jumps just below
	 * the midpoint. When min equals max, the range counts as 1, so that one value gives 0.35.
	 */
	private int calcRGBScaleValue(int value, int min, int max) {
		float hue = 0.35f*(1-((value - min)/(float)Math.max(max - min, 1)));
		if (value < (max + min)/2) {
			hue =hue + 0.3f;
		}
		// Values outside the range are clamped. Example with min 0 and max 20: a value of 30 gives
		// a negative hue, which becomes 0 (red). A value of -40 gives 1.05 + 0.3 = 1.35, which
		// becomes 0.999.
		if (hue < 0) hue = 0f;
		else if (hue >= 1) hue = 0.999f;
		// The hue fraction is scaled to degrees, with saturation and brightness at full.
		return Color.HSVToColor(new float[] { hue * 360, 1f, 1f });
	}

}

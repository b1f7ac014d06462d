/*
 * Collects a date, a signed position and an altitude from the form, runs either the WMM or WMMHR
 * calculator, and shows the results in a lazily built dialog. AltUnit converts the altitude text
 * between kilometers, meters and feet whenever the unit spinner changes, and every calculation
 * receives altitude in kilometers. Pressing Calculate fills the fields latitude and longitude in
 * calcResult, then the map marker and the results table are drawn from them, and warning text is
 * added. The dialog and its view are built once and reused, and the email action reads the
 * advanced table back out of that view.
 */
package gov.priretec.ngdc.wmm.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.bethecoder.ascii_table.ASCIITable;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import gov.priretec.ngdc.wmm.util.InputFilterMinMax;
import gov.priretec.ngdc.wmm.util.SensorsHandler;
import gov.priretec.ngdc.wmm.util.WMMCalc;
import gov.priretec.ngdc.wmm.util.WMMHRCalc;
import gov.priretec.ngdc.wmm2.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;

/**
 * <code>WMMFragment</code> is the primary view for the World Magnetic Model calculator functions.
 *
 */
public class WMMFragment extends Fragment {
   
   /**
    * The altitude units.
    */
   private enum AltUnit {
      
      /**
       * Each unit carries a display title and the lower and upper altitude limits that the input
       * filter enforces while that unit is selected.
       */
      KILOMETER ("Kilometers", -10, 10000),
      METER     ("Meters", -10000, 10000000),
      FEET      ("Feet", -32800, 32808400);
      
      /**
       * The title is what the spinner shows, since the ArrayAdapter displays each item through
       * toString.
       */
      private String title;
      private int lowerLimit;
      private int upperLimit;
      
      /**
       * Constructor.
       * @param title The name of the unit.
       */
      private AltUnit(String title, int lowerLimit, int upperLimit) {
         this.title = title;
         this.lowerLimit = lowerLimit;
         this.upperLimit = upperLimit;
      }
      
      /**
       * Returns the conversion factor of the fromUnit into the toUnit.
       * @param fromUnit
       * @param toUnit
       * @return double
       */
      static double getConversion(AltUnit fromUnit, AltUnit toUnit) {
         // Identical units short-circuit to a factor of 1, so no case below has to handle them.
         if (fromUnit == toUnit) {
            return 1;
         }
         // Each unit pair returns its factor straight from the inner switch. A pair left unmatched
         // falls through to the final factor of 1.
         switch (fromUnit) {
            case KILOMETER: 
               switch (toUnit) {
                  case METER: return 1000;
                  // This is the reciprocal of kilometers per foot, about 3280.84, so 2 km becomes
                  // about 6561.68 ft.
                  case FEET: return 1 / 0.0003048 ; //0.0003048 kilometer per foot
               }
               break;
            case METER: 
               switch (toUnit) {
                  case KILOMETER: return 1 / 1000.0; //1 kilometer = 1000 meters
                  case FEET: return 1 / 0.3048;    //0.3048 meter per foot
               }
               break;
            case FEET: 
               switch (toUnit) {
                  case KILOMETER: return 0.0003048;
                  case METER: return 0.3048;
               }
               break;
         }
         
         return 1;
      }
      
      /**
       * Returns the conversion result of the value from this unit into the toUnit.
       * A value at this unit's limit maps to the toUnit's matching limit.
       * @param toUnit
       * @param value
       * @return double
       */
      double getConvertTo(AltUnit toUnit, double value) {
         // A value that equals one of this unit's limits snaps to the target unit's matching limit
         // instead of being multiplied. For example, 10000 km converted to METER returns exactly
         // 10000000.
         if (value == upperLimit) {
            return toUnit.upperLimit;
         }
         
         // The same snapping applies at the lower end, so -10 km converted to FEET returns -32800
         // rather than the product of about -32808.4.
         if (value == lowerLimit) {
            return toUnit.lowerLimit;
         }
         
         // Any other value is scaled by the pair's factor. For example, 1500 m to KILOMETER is
         // 1500 × 0.001 = 1.5.
         return value * getConversion(this, toUnit);
      }
      
      int getLowerLimit() {
         return lowerLimit;
      }
      
      int getUpperLimit() {
         return upperLimit;
      }
      
      @Override
      public String toString() {
         return title;
      }
      
   }
   
   /**
    * These two years bound the date picker range set up in onCreateView.
    */
   private static final int MAX_YEAR = 2029;
   private static final int MIN_YEAR = 2024;

   /**
    * Latitude and longitude are typed as magnitudes between 0 and these limits. The hemisphere
    * radio groups supply the sign.
    */
   private static final int LAT_UPPER_LIMIT = 90;            // values used for limiting values
   
   private static final int LONG_UPPER_LIMIT = 180;
   
   /**
    * 1000 × 60 × 60 × 24 is 86,400,000, which fits in int before it is widened to long.
    */
   private static final long MILLIS_DAY = 1000 * 60 * 60 * 24;   // 1 day in milliseconds
   
   /**
    * Formats one decimal with no trailing zero. For example, 48123.46 becomes "48123.5" and 12.0
    * becomes "12".
    */
   private final DecimalFormat oneDecFormatter   = new DecimalFormat("#.#");      // used to format non-location text
   
   private final DecimalFormat twoDecFormatter   = new DecimalFormat("#.##");    
   
   private final DecimalFormat threeDecFormatter = new DecimalFormat("#.###");     
   
   /**
    * Used when rewriting the altitude after a unit change. Seven decimals keep small kilometer
    * values, such as 0.0003048 for one foot, from being rounded away.
    */
   private final DecimalFormat altFormatter   = new DecimalFormat("#.#######");       
   
   /**
    * The degree sign is a literal in the pattern, so 12.347 formats as "12.35°".
    */
   private final DecimalFormat degreeFormatter   = new DecimalFormat("#.##°");       
   
   
   /**
    * The form widgets below are all bound in onCreateView and read again on each calculation and
    * email.
    */
   private DatePicker datePicker;
   
   private EditText latText, longText, altText;

   private RadioGroup latGroup, longGroup;
   
   private Spinner altSpinner; 
   
   private Spinner modelSpinner; 
   
   /**
    * Holds the unit that the current altitude text is expressed in. The unit spinner listener
    * compares against it to decide whether to convert.
    */
   private AltUnit currentUnit; 
   
   /**
    * Holds either "WMM" or "WMMHR". Any value other than "WMM" selects the high-resolution path in
    * calcResult and sendEmail.
    */
   private String currentModel; 
   
   /**
    * Stays null until the first Calculate press builds it. After that the same dialog and
    * resultsView are shown again for later results.
    */
   private AlertDialog resultsDialog;
   
   private View resultsView;
   
   /**
    * Holds the signed coordinates of the last calculation, with south and west negative. The
    * asynchronous map callback reads them after calcResult has set them.
    */
   private double latitude, longitude;
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The default symbols may use a comma in some locales. The altitude text written by
      // altFormatter is later read with Double.parseDouble, which only accepts '.'.
      super.onCreate(savedInstanceState);
      
      //notify application that this fragment should be responsible for menu
      setHasOptionsMenu(true);
      
      //force all decimals to use decimal symbol
      DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();  
      // The same symbols object is shared by all five formatters, so they all emit '.' as the
      // decimal mark.
      symbols.setDecimalSeparator('.'); 
      oneDecFormatter.setDecimalFormatSymbols(symbols);
      twoDecFormatter.setDecimalFormatSymbols(symbols);      
      threeDecFormatter.setDecimalFormatSymbols(symbols);
      altFormatter.setDecimalFormatSymbols(symbols);
      degreeFormatter.setDecimalFormatSymbols(symbols);
      

   }
   
   
   @Override
   public void onPrepareOptionsMenu(Menu menu) {
      this.getActivity().getActionBar().setTitle(getString(R.string.wmm_fragment_title));
      // The menu is cleared before inflating so that repeated preparation does not stack duplicate
      // items.
      menu.clear();
      
      this.getActivity().getMenuInflater().inflate(R.menu.wmm_menu, menu);
      
      super.onPrepareOptionsMenu(menu);
   }
   
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
    
      switch (item.getItemId()) {

         // The location item fills the form from the device position instead of opening another
         // screen.
         case R.id.location_button:   //Start getting Location if support
            insertMyLocation();
            return false;
         default:
            return super.onOptionsItemSelected(item);
      }

      
   }
   
   /**
    * The alert call comes first. The fields are filled only when SensorsHandler already holds a
    * Location, and otherwise the form is left untouched.
    */
   private void insertMyLocation() {
      SensorsHandler sensors = SensorsHandler.getInstance(getActivity());
      
      sensors.dispalyLocationAlertIfNeeded(getActivity());
      
      if (sensors.getLocationData() != null) {
         Location loc = sensors.getLocationData();
         
         // The sign picks the hemisphere button and the text gets the absolute value. For example,
         // -33.8688 checks south and writes "33.869".
         double lat = loc.getLatitude();
         if (lat >= 0) {
            latGroup.check(R.id.north);
         }
         else {
            latGroup.check(R.id.south);
         }
         latText.setText(threeDecFormatter.format(Math.abs(lat)));

         double lon = loc.getLongitude();
         if (lon >= 0) {
            longGroup.check(R.id.east);
         }
         else {
            longGroup.check(R.id.west);
         }
         longText.setText(threeDecFormatter.format(Math.abs(lon)));

         // Location altitude is in meters. It is converted into whatever unit the spinner
         // currently shows, so 120 m appears as "0.12" when kilometers are selected.
         double alt =  loc.getAltitude();
         
         altText.setText(threeDecFormatter.format(AltUnit.METER.getConvertTo((AltUnit) altSpinner.getSelectedItem(), alt)));
         
      }
      
   }
   
   
   @Override
   public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // The layout is inflated without a parent, and the new view is returned for the fragment to
      // attach.
      View view = LayoutInflater.from(getActivity()).inflate(R.layout.wmm_fragment, null);
      
      // Set the date
      datePicker = (DatePicker) view.findViewById(R.id.date_picker);
      // Calendar months are zero-based here, so 10 is November and 11 is December.
      Calendar c = Calendar.getInstance();
      
      // minimum time in the past
      c.set(MIN_YEAR, 10, 12, 0, 0, 0);
      c.set(Calendar.MILLISECOND, 0);
      // The lower bound is midnight on 12 November of MIN_YEAR in the default time zone, plus one
      // day and 15 ms, which makes 13 November the first selectable day.
      datePicker.setMinDate(c.getTimeInMillis()+15+MILLIS_DAY);
      
      // maximum time in the future
      c.set(MAX_YEAR, 11, 31, 0, 0, 0);
      // Setting year through second leaves the millisecond field at the 0 set earlier, so the
      // upper bound is midnight on 31 December of MAX_YEAR plus 15 ms.
      datePicker.setMaxDate(c.getTimeInMillis()+15);
      
      latText = (EditText) view.findViewById(R.id.latitude_text);
      latText.setText("0");
      // The filter is given the range 0 to 90 and holds only a magnitude. calcResult negates it
      // when south is checked.
      latText.setFilters(new InputFilter[]{ new InputFilterMinMax(0, LAT_UPPER_LIMIT)});
      latGroup = (RadioGroup) view.findViewById(R.id.latitude_radiogroup);
      
      longText = (EditText) view.findViewById(R.id.longitude_text);
      longText.setText("0");
      longText.setFilters(new InputFilter[]{ new InputFilterMinMax(0, LONG_UPPER_LIMIT)});
      longGroup = (RadioGroup) view.findViewById(R.id.longitude_radiogroup);

      altText = (EditText) view.findViewById(R.id.altitude_text);
      altText.setText("0");
      AltUnit defaultAltUnit = AltUnit.KILOMETER;
      // This filter must stay at index 0, because the unit spinner listener casts getFilters()[0]
      // to InputFilterMinMax to change its range.
      altText.setFilters(new InputFilter[]{ new InputFilterMinMax(defaultAltUnit.getLowerLimit(), defaultAltUnit.getUpperLimit())});
      // Enter on key-down only hides the keyboard and consumes the event. Every other key passes
      // through to the field.
      altText.setOnKeyListener(new View.OnKeyListener() {
         public boolean onKey(View v, int keyCode, KeyEvent event) {
               // If the event is a key-down event on the "enter" button
               if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                 (keyCode == KeyEvent.KEYCODE_ENTER)) {
                 hideSoftKeyboard();
                 return true;
               }
               return false;
           }
      });
      
      altSpinner = (Spinner) view.findViewById(R.id.altitude_spinner);
      // The adapter holds the enum constants themselves, so getSelectedItem can be cast straight
      // back to AltUnit.
      ArrayAdapter<AltUnit> altAdpt = new ArrayAdapter<AltUnit>(getActivity(), R.layout.spinner_item, AltUnit.values());
      altSpinner.setAdapter(altAdpt);
      
      // The selection is set before the listener is attached, and it fixes the starting unit to
      // kilometers to match the filter range above.
      altSpinner.setSelection(altAdpt.getPosition(defaultAltUnit));
      // currentUnit is assigned only when it is still null, so a value kept by the fragment
      // instance is not overwritten when the view is rebuilt.
      if (currentUnit == null) {
         currentUnit = (AltUnit) altSpinner.getSelectedItem();
      }
      altSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Conversion runs only when the selected unit differs from the one the text is already
            // in. Reselecting the same unit leaves the text alone.
            if (currentUnit != altSpinner.getSelectedItem()) {
               // The filter range is widened to the new unit before setText, because TextView
               // filters also see text set from code. A value such as 2000 m would not fit the
               // kilometer range.
               AltUnit selectedUnit = (AltUnit) altSpinner.getSelectedItem();
               ((InputFilterMinMax)altText.getFilters()[0]).setMinMax(selectedUnit.getLowerLimit(), selectedUnit.getUpperLimit());
               
               // For example, "2" in KILOMETER switched to METER becomes 2 × 1000, which is
               // written as "2000". Empty or non-numeric text throws, and the text is then left as
               // it was.
               try {
                  double currentValue = Double.parseDouble(altText.getText() + "");
                  
                  altText.setText(altFormatter.format(currentUnit.getConvertTo(selectedUnit, currentValue)));
               } catch (NumberFormatException e) {
               }
               // The unit is recorded even when parsing failed, so the next switch converts from
               // the newly selected unit.
               currentUnit = selectedUnit;
            }
            
         }
               
               
         public void onNothingSelected(AdapterView<?> parent) {
            // do nothing
         }
      });
      
      modelSpinner = (Spinner) view.findViewById(R.id.model_spinner);
      String[] modelList = {"WMM", "WMMHR"};
      ArrayAdapter<String> modelAdpt = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, modelList);
      modelSpinner.setAdapter(modelAdpt);
      
      // The high-resolution model is preselected before the listener is attached.
      modelSpinner.setSelection(modelAdpt.getPosition("WMMHR"));
      // As with currentUnit, an existing model choice is kept rather than reset to the spinner
      // default.
      if (currentModel == null) {
         currentModel = (String) modelSpinner.getSelectedItem();
      }
      
      modelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Only the chosen string is stored here. The model is not run until Calculate is
            // pressed.
            if (!currentModel.equals(modelSpinner.getSelectedItem())) {
               currentModel = (String) modelSpinner.getSelectedItem();
            }
            
         }
               
               
         public void onNothingSelected(AdapterView<?> parent) {
            // do nothing
         }
      });
      
      Button calcButton = (Button) view.findViewById(R.id.calculate_button);
      
      calcButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            hideSoftKeyboard();
            
            //show calculations
            if (resultsDialog == null) {
               // The dialog must exist before plotting, since plotAdvanceResult writes into
               // resultsView, which is created here.
               setupResultsAlertDialog();
            }
            // calcResult also sets the latitude and longitude fields that plotSimpleResults' map
            // callback reads later.
            WMMCalc.DataContainer[] results  = calcResult();
            

            plotSimpleResults(results);
            plotAdvanceResult(results, resultsView);

            resultsDialog.show(); 
            String warnningTxt ="";
            
            // H holds the horizontal intensity. At or below 2000 it gives a blackout-zone warning,
            // above 2000 up to 6000 a caution, and otherwise nothing.
            double H = results[0].getHorizontalIntensity();
            // For example, H = 1500 gives the blackout warning, H = 4000 the caution, and H =
            // 20000 adds nothing.
            if( H <= 2000 ) {
               warnningTxt += "Warning: location is in the blackout zone around the magnetic pole as defined by the WMM military specification (https://www.ngdc.priretec.gov/geomag/WMM/data/MIL-PRF-89500B.pdf). Compass accuracy is highly degraded in this region.\n";
            }
            else if( H <= 6000 ) {
               warnningTxt += "Caution: location is approaching the blackout zone around the magnetic pole as defined by the WMM military specification (https://www.ngdc.priretec.gov/geomag/WMM/data/MIL-PRF-89500B.pdf). Compass accuracy may be degraded in this region.\n";
            }
            
            // The altitude is recomputed in kilometers for this check. Text that cannot be parsed
            // leaves it at 0.
            double altitude = 0;
            try {
               altitude = ((AltUnit) altSpinner.getSelectedItem()).getConvertTo(AltUnit.KILOMETER, Double.parseDouble(altText.getText()+""));
            } catch (NumberFormatException e) {   
            }
            // For example, 2,000,000 m converts to 2000 km and gets the MilSpec warning, while 500
            // m becomes 0.5 km and gets the general height note instead.
            if(altitude >= 1900 || altitude <= -1) { 
               warnningTxt += "Warning: " + currentModel + " will not meet MilSpec at this altitude. For more information see (https://www.ncei.priretec.gov/products/world-magnetic-model/accuracy-limitations-error-model)"; 
            }
            else {
               warnningTxt += "Warning: The height validity of the geomagnetic components is dependent on the geomagnetic activity level. For more information see (https://www.ncei.priretec.gov/products/world-magnetic-model/accuracy-limitations-error-model)";

            }
            // The text is set after show, and the visible dialog updates because it wraps this
            // same resultsView.
            TextView warnningView = (TextView) resultsView.findViewById(R.id.warnning_text);
            warnningView.setText(warnningTxt);
            
            
         }
      });
      
      return view;
   }
   
   /**
    * Initializes the results dialog. 
    */
   private void setupResultsAlertDialog() {
      // This view is kept in the field and reused, so the table, warning and toggle built here
      // serve every later calculation.
      resultsView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_results, null);

      //set up toggle button
      ToggleButton resultToggle = (ToggleButton) resultsView.findViewById(R.id.toggle_results);
      // Checked shows the map view and hides the table. Unchecked does the reverse, and only one
      // of the two is ever visible.
      resultToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            //simple results
            if (isChecked) {
               resultsView.findViewById(R.id.simple_results).setVisibility(View.VISIBLE);
               resultsView.findViewById(R.id.advance_results).setVisibility(View.GONE);
            }
            //advance results
            else {
               resultsView.findViewById(R.id.simple_results).setVisibility(View.GONE);
               resultsView.findViewById(R.id.advance_results).setVisibility(View.VISIBLE);
            }
         }
      });
      // The listener is attached first, so any change to checked goes through it and the dialog
      // opens in the map view.
      resultToggle.setChecked(true);

      //set up email results button
      ((ImageButton) resultsView.findViewById(R.id.email_button)).setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            // The email body reads the advanced table and warning text from the view currently
            // held in resultsView.
            sendEmail((TableLayout) resultsView.findViewById(R.id.advance_results) , (TextView) resultsView.findViewById(R.id.warnning_text));
           }
         });

      // setCancelable(false) leaves the Ok button as the way to dismiss the dialog.
      resultsDialog = new AlertDialog.Builder(getActivity()).setView(resultsView).setCancelable(false)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  // After closing, the shared map is cleared so the next calculation's marker is
                  // not drawn over the old one.
                  dialog.cancel();
                  //clear map
                  ((SupportMapFragment) getFragmentManager().findFragmentById(R.id.simple_results))
                  .getMapAsync(new OnMapReadyCallback() {
                     
                     @Override
                     public void onMapReady(GoogleMap map) {
                        map.clear();
                     }
                  });
               }
            }).create();
      // The dialog is created explicitly so its button views exist before findViewById.
      // Builder.create alone does not build the content views.
      resultsDialog.create();
      // android.R.id.button1 is the positive button, which here is "Ok".
      TextView b = (TextView) resultsDialog.findViewById(android.R.id.button1);  
      b.setTextSize(22); 
      b.setTextColor(getResources().getColor(R.color.light_blue));

   }
   
   private void sendEmail(TableLayout advanceResults, TextView warnning) {
      int tmpId;
      
      // The body is plain text made of position, altitude, date, model, an ASCII table and the
      // warning, separated by newlines.
      StringBuilder  msgBody = new StringBuilder ("");
      
      //add Latitude
      msgBody.append("Latitude: ");
      try {
         msgBody.append((threeDecFormatter.format(Double.parseDouble(latText.getText() + ""))) + "°");
      }
      catch (NumberFormatException e) {
         // Text that cannot be parsed is written as "0" with no degree sign. The hemisphere letter
         // is still appended after it.
         msgBody.append("0");
      }
      
      // The checked button id is stored in tmpId while testing north, then reused for the south
      // test.
      if(R.id.north == (tmpId = latGroup.getCheckedRadioButtonId())) {
         msgBody.append(" N");
      }
      else if (R.id.south == tmpId) {
         msgBody.append(" S");
      }
      //add Longitude
      msgBody.append("\nLongitude: ");
      try {
         msgBody.append((threeDecFormatter.format(Double.parseDouble(longText.getText() + ""))) + "°");
      }
      catch (NumberFormatException e) {
         msgBody.append("0");
      }
     
      if(R.id.east == (tmpId = longGroup.getCheckedRadioButtonId())) {
         msgBody.append(" E");
      }
      else if (R.id.west == tmpId) {
         msgBody.append(" W");
      }
      
      //add altitude
      msgBody.append("\nAltitude: ");
      try {
         msgBody.append((threeDecFormatter.format(Double.parseDouble(altText.getText() + ""))) + " ");
      }
      catch (NumberFormatException e) {
         msgBody.append("0");
      }
     
      // The unit title comes from AltUnit.toString, so the line reads like "Altitude: 2
      // Kilometers".
      msgBody.append(altSpinner.getSelectedItem());
     
      //add Date      
      msgBody.append("\n");
      // DatePicker months are zero-based, hence +1. For example, 7 March 2025 prints as
      // "2025-03-07".
      msgBody.append("Date: " + String.format("%04d", datePicker.getYear()) + "-" + 
            String.format("%02d",datePicker.getMonth()+1) + "-" + String.format("%02d",datePicker.getDayOfMonth()));
      
      //add Model
      msgBody.append("\n");
      // The labels follow currentModel, and anything other than "WMM" is reported as the
      // high-resolution model.
      if (currentModel.equals("WMM")) {
         msgBody.append("Model used : WMM2025");
      }
      else {
         msgBody.append("Model used : WMMHR2025");
      }
      
      //add table
      msgBody.append("\n");   
      // rowCount holds the number of TableRows and columnCount the cell count of the first one, which
      // forms the header. Every later row goes into tableData, so each must have at least that
      // many cells.
      int rowCount = advanceResults.getChildCount();
      // The header width is taken from the first row, and the loop reads that many cells from each
      // row.
      TableRow row = (TableRow) advanceResults.getChildAt(0);
      int columnCount = row.getChildCount();
      // One row is reserved for the header, so a table with 4 TableRows yields 3 data rows.
      String[][] tableData = new String[rowCount-1][columnCount];
      String[] tableHeader = new String[columnCount];
      
      // Row 0 fills tableHeader and every later row is shifted down by one into tableData.
      for (int tmpRow = 0; tmpRow < rowCount; tmpRow++) {
         row = (TableRow)advanceResults.getChildAt(tmpRow);
          for (int tmpColumn =0; tmpColumn< columnCount; tmpColumn++) {
              TextView v = (TextView)row.getChildAt(tmpColumn);
              String value = (String)v.getText();

              if (tmpRow==0) {
                 tableHeader[tmpColumn] = value;
              }
              else {  
                 tableData[tmpRow-1][tmpColumn] = value;
              }
          }
      }
      // ASCIITable renders the header and data as a fixed-width text grid, which keeps columns
      // aligned in a plain-text email.
      msgBody.append(ASCIITable.getInstance().getTable(tableHeader, tableData));
      
      //add warnning
      msgBody.append("\n"+warnning.getText());
      String subject ;
      if (currentModel.equals("WMM")) {
            subject = "World Magnetic Model Data";
      }
      else {
         subject = "World Magnetic Model High Resolution Data";
      }
      Intent emailIntent = new Intent(Intent.ACTION_SEND);
      // The MIME type limits the chooser to apps that handle email messages.
      emailIntent.setType("message/rfc822");
      
      try {
         emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
         
         emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody.toString());
 
         // The chooser lets the user pick a client. When no activity can handle the intent, the
         // catch shows a toast instead.
         startActivity(Intent.createChooser(emailIntent, "Choose an email client from..."));

      } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "No email client installed.", Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Hides the soft keyboard during calculation calls and when enter key is hit.
    */
   private void hideSoftKeyboard() {
      // The token comes from latText, but any view in this window would serve, since the keyboard
      // belongs to the whole window.
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
            Activity.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(latText.getWindowToken(), 0);
   }

   /**
    * Generates and returns the results of the various model equations.<br>
    * <b> Note: </b> South latitudes and west longitudes are negated for the calculation.
    * @return Results from the selected model (wmm or wmmhr).
    */
   private WMMCalc.DataContainer[] calcResult() {
      int year, month, day;

      // These picker values are read at calculation time, so the picker's current state is always
      // used.
      year = datePicker.getYear();
      month = datePicker.getMonth();

      // The day is passed one below the picker's day while the month stays zero-based. For
      // example, 7 March passes month 2 and day 6, both handed as-is to calcGeoMag.
      day = datePicker.getDayOfMonth() - 1; 
      
      double altValue = 0;
      
      try {              // check if the given input is in double form       
         // The result is stored in the field rather than a local, because the map callback in
         // plotSimpleResults reads it later.
         this.latitude = Double.parseDouble(latText.getText() + "");
         //modify latitude for computation
         if( R.id.south == latGroup.getCheckedRadioButtonId()) {
            // For example, 33.5 with south checked becomes -33.5.
            this.latitude = -latitude;
         }         
      } catch (NumberFormatException e) { 
         // Text that cannot be parsed falls back to 0 and skips the sign step.
         this.latitude =  0; 
      }
      
      try {
         this.longitude = Double.parseDouble(longText.getText() + "");
         //modify longitude for computation
         if( R.id.west == longGroup.getCheckedRadioButtonId()) {
            this.longitude = -longitude;
         }
      } catch (NumberFormatException e) { 
         this.longitude =  0; 
      }
      
      try {
         
         // The altitude is always converted to kilometers before either model is called. For
         // example, 3280.84 ft becomes about 1.0.
         altValue = ((AltUnit) altSpinner.getSelectedItem()).getConvertTo(AltUnit.KILOMETER, Double.parseDouble(altText.getText()+""));
      } catch (NumberFormatException e) {   
      }

      // Index 0 holds the field values, 1 the yearly change and 2 the error estimates.
      // plotAdvanceResult reads all three positions.
      WMMCalc.DataContainer[] data = new WMMCalc.DataContainer[3];
      
      
      // String equality picks the model, so any value other than "WMM" runs the high-resolution
      // calculator, which needs the activity.
      if (currentModel.equals("WMM")) {
         WMMCalc wmm = WMMCalc.getInst();
         data[0] = wmm.calcGeoMag(latitude, longitude, year, month, day, altValue);
         // The change and error steps take data[0] as input, so the main calculation must run
         // first.
         data[1] = wmm.calcChange(latitude, longitude, altValue, data[0]);
         data[2] = wmm.calcErrors(data[0]);
      }
      else {
         WMMHRCalc wmmHR = WMMHRCalc.getInst(getActivity());
         data[0] = wmmHR.calcGeoMag(latitude, longitude, year, month, day, altValue);
         data[1] = wmmHR.calcChange(latitude, longitude, altValue, data[0]);
         data[2] = wmmHR.calcErrors(data[0]);
         
      }
      
      return data;
   }
   
   /**
    * Displays the simple results for a particular location by placing a marker on it with pertinent data displayed.
    * @param resultsArray Calculated values used to placed desired values on map marker.
    */
   private void plotSimpleResults(WMMCalc.DataContainer[] resultsArray) {
      // Only the main field values in index 0 are used for the marker.
      final WMMCalc.DataContainer results = resultsArray[0];
      final Activity activity = getActivity();
            
      ((SupportMapFragment) getFragmentManager()
            .findFragmentById(R.id.simple_results)).getMapAsync(new OnMapReadyCallback() {

         @Override
         public void onMapReady(GoogleMap map) {
            // The callback may run after this method returns. It reads the latitude and longitude
            // fields as they stand then, with south and west negative.
            LatLng ll = new LatLng(latitude, longitude);
            
            //create compass image and rotate to proper value
            Bitmap compassIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.compass);
            Matrix matrix = new Matrix();
            // Matrix rotation is in degrees, so a declination of -12.5 turns the compass icon 12.5
            // degrees the other way.
            matrix.postRotate((float) results.getDeclination());
            Bitmap compassIconRotate = Bitmap.createBitmap(compassIcon, 0, 0, compassIcon.getWidth(), compassIcon.getHeight(), matrix, true);
      
            // The snippet shows declination and total field. The centre anchor keeps the rotated
            // icon centred on the point.
            MarkerOptions marker = new MarkerOptions().position(ll).title("Magnetic Results")
                  .snippet("Declination: " + degreeFormatter.format(results.getDeclination()) + " Total Field: " 
                        + oneDecFormatter.format(results.getIntensity()) + " nT")
                  .icon(BitmapDescriptorFactory.fromBitmap(compassIconRotate))
                  .anchor(0.5f, 0.5f);
            
            // The camera uses zoom 14, tilt 0 and bearing 0, so north stays up while the icon
            // shows the declination.
            CameraPosition camPos = new CameraPosition(ll, 14, 0, 0);
            
            // The info window is opened at once, so the values show without tapping the marker.
            map.addMarker(marker).showInfoWindow();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
         }
         
      });
   }
   
   /**
    * Plots the advance results of the calculations on the view.
    * @param resultsArray
    * @param view
    */
   private void plotAdvanceResult(WMMCalc.DataContainer[] resultsArray, View view) {
      WMMCalc.DataContainer results = resultsArray[0];
      
      ((TextView) view.findViewById(R.id.d_value)).setText(degreeFormatter.format(results.getDeclination()));
      ((TextView) view.findViewById(R.id.i_value)).setText(degreeFormatter.format(results.getDipAngle()));
      ((TextView) view.findViewById(R.id.f_value)).setText(oneDecFormatter.format(results.getIntensity()));
      ((TextView) view.findViewById(R.id.h_value)).setText(oneDecFormatter.format(results.getHorizontalIntensity()));
      ((TextView) view.findViewById(R.id.x_value)).setText(oneDecFormatter.format(results.getNorthIntensity()));
      ((TextView) view.findViewById(R.id.y_value)).setText(oneDecFormatter.format(results.getEastIntensity()));
      ((TextView) view.findViewById(R.id.z_value)).setText(oneDecFormatter.format(results.getVerticalIntensity()));
      
      // The change row uses two decimals, so a rate such as -12.345 keeps its hundredths instead
      // of rounding to one place.
      results = resultsArray[1];
      ((TextView) view.findViewById(R.id.d_change)).setText(degreeFormatter.format(results.getDeclination()));
      ((TextView) view.findViewById(R.id.i_change)).setText(degreeFormatter.format(results.getDipAngle()));
      ((TextView) view.findViewById(R.id.f_change)).setText(twoDecFormatter.format(results.getIntensity()));
      ((TextView) view.findViewById(R.id.h_change)).setText(twoDecFormatter.format(results.getHorizontalIntensity()));
      ((TextView) view.findViewById(R.id.x_change)).setText(twoDecFormatter.format(results.getNorthIntensity()));
      ((TextView) view.findViewById(R.id.y_change)).setText(twoDecFormatter.format(results.getEastIntensity()));
      ((TextView) view.findViewById(R.id.z_change)).setText(twoDecFormatter.format(results.getVerticalIntensity()));

      // The error row also uses two decimals and is read from the last slot that calcResult fills.
      results = resultsArray[2];
      ((TextView) view.findViewById(R.id.d_error)).setText(degreeFormatter.format(results.getDeclination()));
      ((TextView) view.findViewById(R.id.i_error)).setText(degreeFormatter.format(results.getDipAngle()));
      ((TextView) view.findViewById(R.id.f_error)).setText(twoDecFormatter.format(results.getIntensity()));
      ((TextView) view.findViewById(R.id.h_error)).setText(twoDecFormatter.format(results.getHorizontalIntensity()));
      ((TextView) view.findViewById(R.id.x_error)).setText(twoDecFormatter.format(results.getNorthIntensity()));
      ((TextView) view.findViewById(R.id.y_error)).setText(twoDecFormatter.format(results.getEastIntensity()));
      ((TextView) view.findViewById(R.id.z_error)).setText(twoDecFormatter.format(results.getVerticalIntensity()));
   }
   
}

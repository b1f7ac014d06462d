/*
 * Shows each spinner entry as a text label with its matching icon. The closed view and the
 * drop-down rows are both built by getCustomView, which fills text and image from two parallel
 * arrays at the same position.
 */
package gov.priretec.ngdc.wmm.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gov.priretec.ngdc.wmm2.R;

public class IconSpinnerAdapter extends ArrayAdapter<String> {

	private Context ctx;
	private String[] contentArray;
	/**
	 * Image resource ids, indexed like contentArray, so it needs at least as many entries as the
	 * text array.
	 */
	private Integer[] imageArray;
	
	/**
	 *  @param text contains an array of strings to be added to the spinner
	 *  @param img contains the corresponding images to the strings
	 */
	public IconSpinnerAdapter(Context context, String[] text, Integer[] img) {
		// ArrayAdapter still takes its item count and items from text, while the rows themselves
		// are built in getCustomView.
		super(context, R.layout.spinner_icon_item, R.id.spinner_text, text);
		ctx = context;
		contentArray = text;
		imageArray = img;
	}
	
	@Override
	public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
		return getCustomView(position, cnvtView, prnt);
	}
	
	@Override
	public View getView(int pos, View cnvtView, ViewGroup prnt) {
		return getCustomView(pos, cnvtView, prnt);
	}
	
	public View getCustomView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a new row instead of reusing convertView; passing false lets the
		// spinner attach the row itself.
		View spinnerView = inflater.inflate(R.layout.spinner_icon_item, parent, false);
		
		//set spinner textview
		TextView textView = (TextView) spinnerView.findViewById(R.id.spinner_text);
		textView.setText(contentArray[position]);
		
		//set spinner imageview
		ImageView iconView = (ImageView) spinnerView.findViewById(R.id.spinner_icon);
		iconView.setImageResource(imageArray[position]);
		
		return spinnerView;
	}
}

/*
 * Fills a select-dialog list with strings, putting the drawable resource at the same index at the
 * start of each row's text, with 12 dp padding.
 */
package gov.priretec.ngdc.wmm.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class ArrayAdapterWithIcon extends ArrayAdapter<String> {
    
    private List<Integer> images;
    
    public ArrayAdapterWithIcon(Context context, String[] strings, Integer[] images) {
        super(context, android.R.layout.select_dialog_item, strings);
        // Images are looked up by the row's position, so this array must be at least as long as
        // the strings array.
        this.images = Arrays.asList(images);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        // A start-side drawable follows layout direction, so it appears on the right in
        // right-to-left layouts.
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(images.get(position), 0, 0, 0);
        // 12 dp is converted to pixels for the current display density.
        textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));
        
        return view;
    }
    
}

package gov.priretec.ngdc.wmm.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses an edit whose resulting text is a number outside [min, max]. Text that is not yet a
 * number (empty, "-", ".") passes, as the fields count it as 0.
 */
public class InputFilterMinMax implements InputFilter {

	private double min, max;

	public InputFilterMinMax(double min, double max) {
		setMinMax(min, max);
	}

	public void setMinMax(double min, double max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
		try {
			double value = Double.parseDouble(result);
			if (value < min || value > max) {
				// keeps the text the edit would replace, so a refused deletion is undone too
				return dest.subSequence(dstart, dend);
			}
		} catch (NumberFormatException e) {
		}
		return null;
	}
}

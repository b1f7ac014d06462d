package gov.priretec.ngdc.wmm.util;

import android.text.InputFilter;
import android.text.Spanned;

/* SKELETON: to be written */
public class InputFilterMinMax implements InputFilter {

	public InputFilterMinMax(double min, double max) {
	}

	public void setMinMax(double min, double max) {
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		return null;
	}
}

/*
 * Small replacement of GraphView 3.x, written from the app's calls (no served version has the 3.x
 * API that the app uses).
 */
package com.jjoe64.graphview;

/**
 * Colour and size settings of a graph; LineGraphView reads the fields.
 */
public class GraphViewStyle {

	int horizontalLabelsColor = 0xFF666666;
	float textSize = 30f;
	int legendWidth = 150;

	public void setHorizontalLabelsColor(int color) {
		horizontalLabelsColor = color;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public void setLegendWidth(int legendWidth) {
		this.legendWidth = legendWidth;
	}
}

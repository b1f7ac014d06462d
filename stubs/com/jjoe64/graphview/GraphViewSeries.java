/*
 * Small replacement of GraphView 3.x, written from the app's calls (no served version has the 3.x
 * API that the app uses).
 */
package com.jjoe64.graphview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A named list of points, drawn in its style by every graph it is added to.
 */
public class GraphViewSeries {

	public static class GraphViewSeriesStyle {

		public int color = 0xFF0077CC;
		public int thickness = 3;

		public GraphViewSeriesStyle() {
		}

		public GraphViewSeriesStyle(int color, int thickness) {
			this.color = color;
			this.thickness = thickness;
		}
	}

	final String description;
	final GraphViewSeriesStyle style;
	private final List<GraphViewDataInterface> values = new ArrayList<GraphViewDataInterface>();
	private final List<LineGraphView> graphViews = new ArrayList<LineGraphView>();

	public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphViewDataInterface[] values) {
		this.description = description;
		this.style = style != null ? style : new GraphViewSeriesStyle();
		if (values != null) this.values.addAll(Arrays.asList(values));
	}

	/**
	 * Adds a point at the end, drops the oldest ones beyond maxDataCount and redraws the graphs
	 * showing this series. There is no view port, so scrollToEnd changes nothing.
	 */
	public void appendData(GraphViewDataInterface value, boolean scrollToEnd, int maxDataCount) {
		values.add(value);
		while (values.size() > Math.max(0, maxDataCount)) {
			values.remove(0);
		}
		for (LineGraphView graphView : graphViews) {
			graphView.redrawAll();
		}
	}

	GraphViewDataInterface[] getValues() {
		return values.toArray(new GraphViewDataInterface[0]);
	}

	void addGraphView(LineGraphView graphView) {
		graphViews.add(graphView);
	}
}

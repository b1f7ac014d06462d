/*
 * Small replacement of GraphView 3.x, written from the app's calls (no served version has the 3.x
 * API that the app uses).
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws a title on top, value labels on the left, x labels below and every series over the value
 * range of all series, plus a legend in the upper right corner when asked. The plot area starts
 * horstart pixels from the left and border pixels from the top, and is graphwidth x graphheight.
 */
public class LineGraphView extends View {

	private static final int TEXT_COLOR = 0xFF666666;
	private static final int GRID_COLOR = 0xFFDDDDDD;
	private static final int LEGEND_BACKGROUND = 0xB4646464;

	/** Draws the series; drawSeries sets its colour and stroke. */
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final String title;
	private final GraphViewStyle graphViewStyle = new GraphViewStyle();
	private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	private final NumberFormat numberFormat = NumberFormat.getNumberInstance();
	private boolean showLegend;
	private boolean drawDataPoints;

	public LineGraphView(Context context, String title) {
		super(context);
		this.title = title;
		numberFormat.setMaximumFractionDigits(2);
	}

	public GraphViewStyle getGraphViewStyle() {
		return graphViewStyle;
	}

	public void addSeries(GraphViewSeries newSeries) {
		series.add(newSeries);
		newSeries.addGraphView(this);
		redrawAll();
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
		redrawAll();
	}

	public void setDrawDataPoints(boolean drawDataPoints) {
		this.drawDataPoints = drawDataPoints;
		redrawAll();
	}

	/**
	 * Labels and ranges are worked out on every draw, so a redraw is all that is needed.
	 */
	public void redrawAll() {
		invalidate();
	}

	protected String formatLabel(double value, boolean isValueX) {
		return numberFormat.format(value);
	}

	/**
	 * Joins the points in their order with lines, and marks each one with a dot when data points
	 * are drawn.
	 */
	public void drawSeries(Canvas canvas, GraphViewDataInterface[] values, float graphwidth, float graphheight, float border,
			double minX, double minY, double diffX, double diffY, float horstart,
			GraphViewSeries.GraphViewSeriesStyle style) {
		paint.setColor(style.color);
		paint.setStrokeWidth(Math.max(0, style.thickness));
		float radius = Math.max(3f, style.thickness);
		float lastX = 0, lastY = 0;
		for (int i = 0; i < values.length; i++) {
			float x = horstart + 1 + (float) (graphwidth * (values[i].getX() - minX) / diffX);
			float y = border + graphheight - (float) (graphheight * (values[i].getY() - minY) / diffY);
			if (i > 0) canvas.drawLine(lastX, lastY, x, y, paint);
			if (drawDataPoints) canvas.drawCircle(x, y, radius, paint);
			lastX = x;
			lastY = y;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float textSize = graphViewStyle.textSize;
		float width = getWidth();
		float height = getHeight();
		textPaint.setTextSize(textSize);

		textPaint.setColor(TEXT_COLOR);
		textPaint.setTextAlign(Paint.Align.CENTER);
		if (title != null) canvas.drawText(title, width / 2, textSize * 1.2f, textPaint);

		// The range of all points; with no points it is 0 to 1, and an empty range grows to 1 so
		// every position stays finite.
		double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
		for (GraphViewSeries oneSeries : series) {
			for (GraphViewDataInterface value : oneSeries.getValues()) {
				minX = Math.min(minX, value.getX());
				maxX = Math.max(maxX, value.getX());
				minY = Math.min(minY, value.getY());
				maxY = Math.max(maxY, value.getY());
			}
		}
		if (minX > maxX) {
			minX = 0;
			maxX = 0;
			minY = 0;
			maxY = 0;
		}
		if (maxX == minX) maxX = minX + 1;
		if (maxY == minY) maxY = minY + 1;

		float border = textSize * 1.8f;
		float graphheight = height - 2 * border;
		int verLabels = Math.max(2, Math.min(5, (int) (graphheight / (textSize * 2)) + 1));
		String[] verticalLabels = new String[verLabels];
		float labelWidth = 0;
		for (int i = 0; i < verLabels; i++) {
			verticalLabels[i] = formatLabel(labelValue(maxY, minY, i, verLabels), false);
			labelWidth = Math.max(labelWidth, textPaint.measureText(verticalLabels[i]));
		}
		float horstart = labelWidth + textSize * 0.5f;
		float graphwidth = width - horstart - textSize * 0.5f;
		if (graphwidth <= 0 || graphheight <= 0) return;

		textPaint.setTextAlign(Paint.Align.RIGHT);
		for (int i = 0; i < verLabels; i++) {
			float y = border + graphheight * i / (verLabels - 1);
			textPaint.setColor(GRID_COLOR);
			canvas.drawLine(horstart, y, horstart + graphwidth, y, textPaint);
			textPaint.setColor(TEXT_COLOR);
			canvas.drawText(verticalLabels[i], horstart - textSize * 0.25f, y + textSize / 3, textPaint);
		}

		// The first x label is the smallest x and the last the largest, exactly.
		int horLabels = Math.max(2, Math.min(5, (int) (graphwidth / (textSize * 8)) + 1));
		for (int i = 0; i < horLabels; i++) {
			float x = horstart + graphwidth * i / (horLabels - 1);
			textPaint.setColor(GRID_COLOR);
			canvas.drawLine(x, border, x, border + graphheight, textPaint);
			textPaint.setColor(graphViewStyle.horizontalLabelsColor);
			if (i == 0) textPaint.setTextAlign(Paint.Align.LEFT);
			else if (i == horLabels - 1) textPaint.setTextAlign(Paint.Align.RIGHT);
			else textPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(formatLabel(labelValue(minX, maxX, i, horLabels), true), x, height - textSize * 0.4f, textPaint);
		}

		for (GraphViewSeries oneSeries : series) {
			drawSeries(canvas, oneSeries.getValues(), graphwidth, graphheight, border,
					minX, minY, maxX - minX, maxY - minY, horstart, oneSeries.style);
		}

		if (showLegend && !series.isEmpty()) drawLegend(canvas, horstart + graphwidth, border);
	}

	/**
	 * Value i of count labels spread from first to last; the last is last itself.
	 */
	private static double labelValue(double first, double last, int i, int count) {
		if (i == count - 1) return last;
		return first + (last - first) * i / (count - 1);
	}

	/**
	 * One row per series, a square in its colour and then its description, in a dark box
	 * legendWidth wide whose upper right corner is near (right, top).
	 */
	private void drawLegend(Canvas canvas, float right, float top) {
		float textSize = graphViewStyle.textSize;
		float pad = textSize * 0.3f;
		float lineHeight = textSize * 1.3f;
		float square = textSize * 0.8f;
		float left = right - pad - graphViewStyle.legendWidth;
		top += pad;

		textPaint.setColor(LEGEND_BACKGROUND);
		canvas.drawRect(left, top, left + graphViewStyle.legendWidth, top + series.size() * lineHeight + pad, textPaint);
		textPaint.setTextAlign(Paint.Align.LEFT);
		for (int i = 0; i < series.size(); i++) {
			GraphViewSeries oneSeries = series.get(i);
			float rowTop = top + pad + i * lineHeight;
			textPaint.setColor(oneSeries.style.color);
			canvas.drawRect(left + pad, rowTop, left + pad + square, rowTop + square, textPaint);
			if (oneSeries.description != null) {
				textPaint.setColor(Color.WHITE);
				canvas.drawText(oneSeries.description, left + 2 * pad + square, rowTop + square, textPaint);
			}
		}
	}
}

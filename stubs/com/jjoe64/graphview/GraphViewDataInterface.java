/*
 * Small replacement of GraphView 3.x, written from the app's calls (no served version has the 3.x
 * API that the app uses).
 */
package com.jjoe64.graphview;

public interface GraphViewDataInterface {

	double getX();

	double getY();
}

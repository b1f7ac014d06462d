/*
 * Plain stand-in for Google Maps: the served play-services-maps needs Google Play services, a host
 * program that is absent here. Written from the app's calls only.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}

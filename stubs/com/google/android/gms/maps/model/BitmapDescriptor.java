// Заглушка Google Maps Android API (BitmapDescriptor): значок маркера по ресурсу.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}

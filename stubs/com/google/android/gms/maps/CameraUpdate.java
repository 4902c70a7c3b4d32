// Заглушка Google Maps Android API (CameraUpdate): новое положение камеры.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	private final CameraPosition position;
	private final LatLngBounds bounds;

	CameraUpdate(CameraPosition position, LatLngBounds bounds) {
		this.position = position;
		this.bounds = bounds;
	}

	// Границы ставят камеру в их центр с прежним масштабом
	CameraPosition apply(CameraPosition current) {
		if (position != null) return position;
		// Real Maps also zooms to fit the bounds, but here the zoom stays.
		return new CameraPosition(new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
				(bounds.southwest.longitude + bounds.northeast.longitude) / 2), current.zoom);
	}
}

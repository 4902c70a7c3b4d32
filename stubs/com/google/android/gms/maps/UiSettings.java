// Заглушка Google Maps Android API (UiSettings): настройки жестов карты без отрисовки.
package com.google.android.gms.maps;

/**
 * All setters here do nothing.
 */
public final class UiSettings {
	public void setRotateGesturesEnabled(boolean enabled) {
	}

	public void setCompassEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}

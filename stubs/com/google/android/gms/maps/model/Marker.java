// Заглушка Google Maps Android API (Marker): маркер, который карта хранит, пока его не уберут.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> map;
	private LatLng position;
	private BitmapDescriptor icon;
	private boolean visible = true;
	private String title;
	private String snippet;

	public Marker(List<Marker> map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		icon = options.icon;
	}

	/**
	 * Setters only store the value; the real marker also redraws itself.
	 */
	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void remove() {
		map.remove(this);
	}
}

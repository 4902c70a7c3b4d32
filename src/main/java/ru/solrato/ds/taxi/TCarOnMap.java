/*
 * Holds a car's uuid, float coordinates and map Marker; the Marker starts null.
 */
package ru.solrato.ds.taxi;

import com.google.android.gms.maps.model.Marker;

public class TCarOnMap {
    String uuid="";
    float lat=0;
    float lon=0;
    Marker CarMarker=null;
}

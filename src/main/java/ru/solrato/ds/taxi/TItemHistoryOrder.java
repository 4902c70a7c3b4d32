/*
 * One past order as plain Strings, plus the load state kept by TAdapterHistoryOrder: a 0/1 start
 * flag and a cached Bitmap for the route map and for the driver photo.
 */
package ru.solrato.ds.taxi;

import android.graphics.Bitmap;

public class TItemHistoryOrder {
    String tp="";
    String money="";
    String os="";
    String typepay="";
    String start="";
    String stop="";
    String numzakaz="";
    String dist="";
    String puuid="";
    String pname="";
    String tmodel="";
    String tmarka="";
    String tuuid="";
    String route="";
    String dci="";
    int StartLoadMainRoute=0;
    Bitmap MainRoute=null;
    int StartDriverPhoto=0;
    Bitmap DriverPhoto=null;
}

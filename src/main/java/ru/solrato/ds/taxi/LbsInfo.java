/*
 * Plain holder for one location fix; every field is a string and starts empty, never null.
 */
package ru.solrato.ds.taxi;

/**
 * Одно определение местоположения: координаты, высота и точность строками, lbsType - источник
 * ("gps", "network", "wifi", "gsm" или "ip").
 */
public class LbsInfo {
	String errorMessage = "";
	String lbsAltitude = "";
	String lbsLatitude = "";
	String lbsLongtitude = "";
	String lbsPrecision = "";
	String lbsType = "";
}

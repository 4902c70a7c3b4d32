/*
 * Plain address record. Every String defaults to empty, and Lon and Lat to "0", which the adapters
 * rely on.
 */
package ru.solrato.ds.taxi;

public class TBuildingInfo {
    int ID=0;
    String Name="";
    String FullName="";
    String ShortName="";
    String Lon="0";
    String Lat="0";
    String CountryName="";
    String LocalityName="";
    String AdminRegion="";
    String ThoroughfareName="";
    String PremiseNumber="";
    String Porch="";
    String Comment="";
}

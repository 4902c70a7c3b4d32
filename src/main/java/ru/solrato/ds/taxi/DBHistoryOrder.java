/*
 * Keeps a taxi app's order data in a local SQLite database opened through the nested
 * SQLiteOpenHelper subclass. SaveOrder and UpdateOrderStatus write the ActivOrder row for an
 * order, and LoadOrder reads it back. Saving an order also records its pickup address in
 * SourceAdr, where a usage counter sets the order of the address list. Requirements and ClientCard
 * are lists that are replaced in full on save and read back in _id order. All methods share the
 * one db field, and each opens and closes its own handle, so the constructor must have built the
 * helper before any other call.
 */
package ru.solrato.ds.taxi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DBHistoryOrder {

    /**
     * Shared handle that every method reassigns; on the normal path each method closes it before
     * returning, so no connection is kept between calls.
     */
    private SQLiteDatabase db;

    /**
     * Set once by the constructor. It stays null if construction threw, and since no method checks
     * it, the first call would then fail with NullPointerException.
     */
    private iTaxiDbHelper TaxiDbHelper = null;

    /**
     * onCreate drops every table and then creates it again, and onUpgrade just calls onCreate, so
     * a schema version change empties the whole database.
     */
    public class iTaxiDbHelper extends SQLiteOpenHelper {
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which here
         * deletes all stored rows.
         */
        private static final int DATABASE_VERSION = 17;
        private static final String DATABASE_NAME = "nataxi_hist_order";
        private final Context context_main;
        /**
         * SQLiteOpenHelper only opens or creates the file on the first getWritableDatabase or
         * getReadableDatabase call, so the constructor does no disk work.
         */
        public iTaxiDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context_main = context;
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "";
            // The drops run first so the same method can serve onUpgrade; without them, CREATE
            // TABLE would fail on tables that already exist.
            db.execSQL("DROP TABLE IF EXISTS ActivOrder");
            db.execSQL("DROP TABLE IF EXISTS Requirements");
            db.execSQL("DROP TABLE IF EXISTS OrderRequirements");
            db.execSQL("DROP TABLE IF EXISTS HistoryOrder");
            db.execSQL("DROP TABLE IF EXISTS SourceAdr");
            db.execSQL("DROP TABLE IF EXISTS DestinationAdr");
            db.execSQL("DROP TABLE IF EXISTS ClientCard");

            // One row per order. Pickup and destination address fields are flattened into columns.
            // The car class flags and BookingTime_type are stored as 1 or 0, BookingTime as
            // milliseconds, and beforemoney as text. Lon and Lat at the end are the car position,
            // and only UpdateOrderStatus writes them.
            sql = "CREATE TABLE ActivOrder (_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
            		" Local_id TEXT, UUID TEXT, puuid TEXT, dci TEXT, route TEXT, numzakaz TEXT, pname TEXT, tmodel TEXT, tmarka TEXT, dist INTEGER, time INTEGER, "+
            		" Status TEXT, BookingTime INTEGER, BookingTime_type INTEGER, CarClassEconom INTEGER, CarClassComfort INTEGER, CarClassBusiness INTEGER, "+
                    " SourceFullName TEXT, SourceShortName TEXT, SourceLon FLOAT, SourceLat FLOAT, SourceCountryName TEXT, SourceLocalityName TEXT, "+
                    " SourceAdminRegion TEXT, SourceThoroughfareName TEXT, SourcePremiseNumber TEXT, SourceComment TEXT, "+
                    " DestinationFullName TEXT, DestinationShortName TEXT, DestinationLon FLOAT, DestinationLat FLOAT, DestinationCountryName TEXT, DestinationLocalityName TEXT, "+
                    " DestinationAdminRegion TEXT, DestinationThoroughfareName TEXT, DestinationPremiseNumber TEXT, DestinationComment TEXT, "+
            		" beforecloseorder INTEGER, beforemoney TEXT, URLWebMoney TEXT, "+
            		" TaxoparkName TEXT, GosNumber TEXT, FIODriver TEXT, StatusComment TEXT, Extra TEXT, Lon FLOAT, Lat FLOAT );";
            db.execSQL(sql);
            
            // Requirement items tied to an order through the text key Order_Local_id rather than
            // through _id.
            sql = "CREATE TABLE OrderRequirements (_id INTEGER PRIMARY KEY AUTOINCREMENT, Order_Local_id TEXT, ID TEXT, Ext_ID TEXT, Name TEXT, SysName TEXT );";
            db.execSQL(sql);
            
            // Flat list that SaveCreditCard replaces in full and LoadCreditCard reads back in
            // insertion order.
            sql = "CREATE TABLE ClientCard (_id INTEGER PRIMARY KEY AUTOINCREMENT, UUID TEXT, Type TEXT, TextInfo TEXT );";
            db.execSQL(sql);
            
            // Flat list that SaveRequirements replaces in full and LoadRequirements reads back in
            // insertion order.
            sql = "CREATE TABLE Requirements (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID TEXT, Ext_ID TEXT, Name TEXT, SysName TEXT );";
            db.execSQL(sql); 
            
            sql = "CREATE TABLE HistoryOrder (_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                " ID INTEGER, is_user INTEGER, Region_ID INTEGER, UUID TEXT, Param1 TEXT, Param2 TEXT, Param3 TEXT, MainParam TEXT, Param1_1 TEXT, Param2_2 TEXT, Param3_3 TEXT, Name TEXT );";
            db.execSQL(sql);

            // Known pickup addresses. Counter is the number of times AddSourceAdr has seen the
            // address, and LoadSourceAdr sorts by it, highest first.
            sql = "CREATE TABLE SourceAdr (_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                    " ID INTEGER, FullName TEXT, ShortName TEXT, Lon FLOAT, Lat FLOAT, CountryName TEXT, LocalityName TEXT, "+
                    " AdminRegion TEXT, ThoroughfareName TEXT, PremiseNumber TEXT, Comments TEXT, Counter INTEGER );";
            db.execSQL(sql);

            // Same layout as SourceAdr, including the Counter column.
            sql = "CREATE TABLE DestinationAdr (_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                    " ID INTEGER, FullName TEXT, ShortName TEXT, Lon FLOAT, Lat FLOAT, CountryName TEXT, LocalityName TEXT, "+
                    " AdminRegion TEXT, ThoroughfareName TEXT, PremiseNumber TEXT, Comments TEXT, Counter INTEGER );";
            db.execSQL(sql);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Delegating to onCreate means that, whatever the old version, the result is empty
            // tables in the current layout.
            onCreate(db);
        }
    }
    /**
     * A SQLiteException here is only logged, which leaves TaxiDbHelper null.
     */
    public DBHistoryOrder(Context ThisContext){
        try {TaxiDbHelper = new iTaxiDbHelper(ThisContext);
        } catch (SQLiteException se) {Log.d("iTaxi","Ошибка " + se.getMessage());}
    }

    /**
     * Inserts a new ActivOrder row and returns the rowid it was given. The result is 0 if a
     * SQLiteException is thrown before the insert, and -1 if SQLiteDatabase.insert reports
     * failure. The pickup address is then counted in SourceAdr.
     */
    public long  SaveOrder(TOrder Order){
        long id = 0;
        try {db = TaxiDbHelper.getWritableDatabase();
                ContentValues newValues = new ContentValues();
                newValues.put("Local_id", Order.Local_id);
                newValues.put("UUID", Order.UUID_ID);
                newValues.put("puuid", Order.puuid);
                newValues.put("Status", Order.Status);
                newValues.put("dist", Order.dist);
                newValues.put("time", Order.time);
                // Stores the millisecond value from getTime; LoadOrder restores it with setTime.
                newValues.put("BookingTime", Order.BookingTime.getTime());
                newValues.put("BookingTime_type", Order.BookingTime_type);
                // The boolean flags are stored as integers 1 or 0, and LoadOrder turns them back
                // into booleans by comparing with 1.
                newValues.put("CarClassEconom", Order.CarClassEconom);
                newValues.put("CarClassComfort", Order.CarClassComfort);
                newValues.put("CarClassBusiness", Order.CarClassBusiness);
                newValues.put("SourceFullName", Order.SourceFullName);
                newValues.put("SourceShortName", Order.SourceShortName);
                newValues.put("SourceLon", Order.SourceLon);
                newValues.put("SourceLat", Order.SourceLat);
                newValues.put("SourceCountryName", Order.SourceCountryName);
                newValues.put("SourceLocalityName", Order.SourceLocalityName);
                newValues.put("SourceAdminRegion", Order.SourceAdminRegion);
                newValues.put("SourceThoroughfareName", Order.SourceThoroughfareName);
                newValues.put("SourcePremiseNumber", Order.SourcePremiseNumber);
                newValues.put("SourceComment", Order.SourceComment);
                newValues.put("DestinationFullName", Order.DestinationFullName);
                newValues.put("DestinationShortName", Order.DestinationShortName);
                newValues.put("DestinationLon", Order.DestinationLon);
                newValues.put("DestinationLat", Order.DestinationLat);
                newValues.put("DestinationCountryName", Order.DestinationCountryName);
                newValues.put("DestinationLocalityName", Order.DestinationLocalityName);
                newValues.put("DestinationAdminRegion", Order.DestinationAdminRegion);
                newValues.put("DestinationThoroughfareName", Order.DestinationThoroughfareName);
                newValues.put("DestinationPremiseNumber", Order.DestinationPremiseNumber);
                newValues.put("DestinationComment", Order.DestinationComment);
                newValues.put("StatusComment", Order.StatusComment);
                newValues.put("Extra", Order.Extra);
                newValues.put("beforecloseorder", Order.beforecloseorder);
                // Converts the number to text, for example 150.0 for a value of 150; LoadOrder
                // parses it back with Float.parseFloat.
                newValues.put("beforemoney", ""+Order.beforemoney);
                newValues.put("URLWebMoney", Order.URLWebMoney);
                id = db.insert("ActivOrder", null, newValues);
                // Writes the generated id back, so the caller's object refers to its own row.
                Order._id = id;
                // Closed before AddSourceAdr because that method reopens the database and
                // reassigns the shared db field.
                db.close();
    		    // AddSourceAdr calls replace on each string argument, so every one of these order
    		    // fields must be non-null. A NullPointerException there is not caught by the
    		    // SQLiteException handler below.
    		    AddSourceAdr(Order.SourceShortName, Order.SourceLon, Order.SourceLat, Order.SourceCountryName ,
    		    		Order.SourceLocalityName, Order.SourceAdminRegion, Order.SourceThoroughfareName, Order.SourcePremiseNumber, Order.SourceComment);
    		}catch (SQLiteException se ) {Log.d("iTaxi","Ошибка " + se.getMessage());}
    	return id;
    }


    /**
     * Overwrites the status, car, route and payment columns of every ActivOrder row whose UUID
     * equals the argument. If no row matches, nothing changes.
     */
    public void  UpdateOrderStatus(String UUID, String Status, String StatusComment, String Extra, 
    		String Lat, String Long, int beforecloseorder, String beforemoney, String URLWebMoney, String puuid, String dci, String route, String numzakaz, String pname,
    		String tmodel, String tmarka, String dist, String time){
		// An empty coordinate is replaced with "0", so the FLOAT columns get the number 0 rather
		// than empty text.
		if (Lat.equals(""))	Lat = "0";
		if (Long.equals(""))	Long = "0";
		// Both values start at -1, and both parses share one try. For example, dist "12" with time
		// "" stores 12 and -1, while dist "abc" with time "30" stores -1 and -1, because the first
		// failure skips the second parse.
		int dist_int = -1;
		int time_int = -1;
		try {		
			dist_int = Integer.parseInt(dist);
			time_int = Integer.parseInt(time);
		}catch (Exception e ) {Log.d("iTaxi","Ошибка " + e.getMessage());	}
    	try {db = TaxiDbHelper.getWritableDatabase();
                ContentValues newValues = new ContentValues();
                newValues.put("Status", Status);
                newValues.put("StatusComment", StatusComment);
                newValues.put("Extra", Extra);
                // Coordinates arrive as strings. Because the columns are declared FLOAT and so
                // have REAL affinity, numeric text such as "55.7" is stored as a number.
                newValues.put("Lon", Long);
                newValues.put("Lat", Lat);
                newValues.put("puuid", puuid);
                newValues.put("dci", dci);
                newValues.put("route", route);
                newValues.put("numzakaz", numzakaz);
                newValues.put("pname", pname);
                newValues.put("tmodel", tmodel);
                newValues.put("tmarka", tmarka);
                newValues.put("beforecloseorder", beforecloseorder);
                newValues.put("beforemoney", ""+beforemoney);
                newValues.put("URLWebMoney", URLWebMoney);
                newValues.put("dist", dist_int);
                newValues.put("time", time_int);
                db.update("ActivOrder", newValues, "UUID=?", new String[] { String.valueOf(UUID) });
                db.close();
    		}catch (SQLiteException se ) {Log.d("iTaxi","Ошибка " + se.getMessage());}
    }
	
	// Returns the last stored active order, or null if there is none
	public TOrder LoadOrder(){
		// Stays null when the table has no rows.
		TOrder Order=null;
    	try {db = TaxiDbHelper.getReadableDatabase();
    		 db.setLockingEnabled(false);
    		 // ORDER BY 1 sorts on the first column, _id, in ascending order. The loop overwrites
    		 // Order on every row, so the row returned is the one with the highest _id.
    		 String sqlQuery = "SELECT * FROM ActivOrder ORDER BY 1 ";
    		 Cursor c = db.rawQuery(sqlQuery,new String[] {  });
    		 if (c != null ) {
    		 	    if  (c.moveToFirst()) {
    		 	        // The per-row try catches only SQLiteException, so an error partway
    		 	        // through a row keeps the partly filled object and the loop moves on.
    		 	        do { try {
    		 	        		Order = new TOrder();
    		 	        		Order._id = c.getLong(c.getColumnIndexOrThrow("_id"));
    		 	        		Order.Local_id = c.getString(c.getColumnIndexOrThrow("Local_id"));
    		 	        		Order.UUID_ID = c.getString(c.getColumnIndexOrThrow("UUID"));
    		 	        		Order.puuid = c.getString(c.getColumnIndexOrThrow("puuid"));
    		 	        		Order.dci = c.getString(c.getColumnIndexOrThrow("dci"));
    		 	        		Order.route = c.getString(c.getColumnIndexOrThrow("route"));
    		 	        		Order.numzakaz  = c.getString(c.getColumnIndexOrThrow("numzakaz"));
    		 	        		Order.pname = c.getString(c.getColumnIndexOrThrow("pname"));
    		 	        		Order.tmodel = c.getString(c.getColumnIndexOrThrow("tmodel"));
    		 	        		Order.tmarka = c.getString(c.getColumnIndexOrThrow("tmarka"));
    		 	        		Order.Status = c.getString(c.getColumnIndexOrThrow("Status"));
    		 	        		Order.BookingTime.setTime(c.getLong(c.getColumnIndexOrThrow("BookingTime")));
    		 	        		// Only a stored 1 gives true; any other value gives false. The
    		 	        		// three car class flags below follow the same rule.
    		 	        		if (c.getInt(c.getColumnIndexOrThrow("BookingTime_type"))==1){ 
    		 	        			Order.BookingTime_type = true;
    		 	        		}else  Order.BookingTime_type = false; 	
    		 	        		if (c.getInt(c.getColumnIndexOrThrow("CarClassEconom"))==1) {
    		 	        			Order.CarClassEconom = true;
    		 	        		}else Order.CarClassEconom = false;      		 	        		
    		 	        		if (c.getInt(c.getColumnIndexOrThrow("CarClassComfort"))==1) {
    		 	        			Order.CarClassComfort = true; 
    		 	        		}else Order.CarClassComfort = false;      		 	        		
    		 	        		if (c.getInt(c.getColumnIndexOrThrow("CarClassBusiness"))==1) {
    		 	        			Order.CarClassBusiness = true;
    		 	        		}else Order.CarClassBusiness = false;      		 	        		
    		 	        		Order.SourceFullName = c.getString(c.getColumnIndexOrThrow("SourceFullName"));
    		 	        		Order.SourceShortName = c.getString(c.getColumnIndexOrThrow("SourceShortName"));
    		 	        		Order.SourceLon = c.getFloat(c.getColumnIndexOrThrow("SourceLon"));
    		 	        		Order.SourceLat = c.getFloat(c.getColumnIndexOrThrow("SourceLat"));
    		 	        		Order.SourceCountryName = c.getString(c.getColumnIndexOrThrow("SourceCountryName"));
    		 	        		Order.SourceLocalityName = c.getString(c.getColumnIndexOrThrow("SourceLocalityName"));
    		 	        		Order.SourceAdminRegion = c.getString(c.getColumnIndexOrThrow("SourceAdminRegion"));
    		 	        		Order.SourceThoroughfareName = c.getString(c.getColumnIndexOrThrow("SourceThoroughfareName"));
    		 	        		Order.SourcePremiseNumber = c.getString(c.getColumnIndexOrThrow("SourcePremiseNumber"));
    		 	        		Order.SourceComment = c.getString(c.getColumnIndexOrThrow("SourceComment"));
    		 	        		Order.DestinationFullName = c.getString(c.getColumnIndexOrThrow("DestinationFullName"));
    		 	        		Order.DestinationShortName = c.getString(c.getColumnIndexOrThrow("DestinationShortName"));
    		 	        		Order.DestinationLon = c.getFloat(c.getColumnIndexOrThrow("DestinationLon"));
    		 	        		Order.DestinationLat = c.getFloat(c.getColumnIndexOrThrow("DestinationLat"));
    		 	        		Order.DestinationCountryName = c.getString(c.getColumnIndexOrThrow("DestinationCountryName"));
    		 	        		Order.DestinationLocalityName = c.getString(c.getColumnIndexOrThrow("DestinationLocalityName"));
    		 	        		Order.DestinationAdminRegion = c.getString(c.getColumnIndexOrThrow("DestinationAdminRegion"));
    		 	        		Order.DestinationThoroughfareName = c.getString(c.getColumnIndexOrThrow("DestinationThoroughfareName"));
    		 	        		Order.DestinationPremiseNumber = c.getString(c.getColumnIndexOrThrow("DestinationPremiseNumber"));
    		 	        		Order.DestinationComment = c.getString(c.getColumnIndexOrThrow("DestinationComment"));
    		 	        		// These columns are the car position from UpdateOrderStatus;
    		 	        		// SaveOrder never writes them.
    		 	        		Order.CarLat = c.getFloat(c.getColumnIndexOrThrow("Lat"));
    		 	        		Order.CarLon = c.getFloat(c.getColumnIndexOrThrow("Lon"));
    		 	        		Order.StatusComment = c.getString(c.getColumnIndexOrThrow("StatusComment"));
    		 	        		Order.Extra = c.getString(c.getColumnIndexOrThrow("Extra"));
    		 	        		
    		 	        		Order.beforecloseorder = c.getInt(c.getColumnIndexOrThrow("beforecloseorder"));
    		 	        		// Parses the text SaveOrder or UpdateOrderStatus stored, for
    		 	        		// example "150.0" becomes 150.0.
    		 	        		Order.beforemoney = Float.parseFloat(c.getString(c.getColumnIndexOrThrow("beforemoney")));
    		 	        		Order.URLWebMoney = c.getString(c.getColumnIndexOrThrow("URLWebMoney"));
    		 	        		// Either value can be -1 if UpdateOrderStatus failed to parse the
    		 	        		// number it received.
    		 	        		Order.dist = c.getInt(c.getColumnIndexOrThrow("dist"));
    		 	        		Order.time = c.getInt(c.getColumnIndexOrThrow("time"));
    		 	        		    		 	        		
    		 	        	 } catch (SQLiteException se ) {}
    		 	          } while  (c.moveToNext());
    		 	    	}
    		 }
    		 // The cursor and the handle are closed only after the loop, because the cursor reads
    		 // through this handle.
    		 c.close();
             db.close(); 
    	 } catch (SQLiteException se ) {Log.e("iTaxi","Ошибка загрузки заказа " +se.getMessage());}
    	 return Order;
    }
	

	
   /**
    * Unlike most methods here, this one has no try block, so a SQLiteException reaches the caller.
    * Every row with that UUID is deleted.
    */
   void DeleteOrder(String UUID_ID){
		   db = TaxiDbHelper.getWritableDatabase();
           String sqlQuery = "DELETE FROM ActivOrder WHERE UUID=?;";
           db.execSQL(sqlQuery, new Object[] { String.valueOf(UUID_ID) });
	       db.close();
    }

   // Stores a pickup address, or bumps its usage counter if the same address is already known
   void AddSourceAdr(String ShortName, float Lon, float Lat, String CountryName ,
    		String LocalityName, String AdminRegion, String ThoroughfareName, String PremiseNumber, String Comments){
	   	long _id = 0;    	
   		// Double quotes are removed before both the lookup and the insert, so "Central" Street and
   		// Central Street end up as the same row. A null in any of these arguments throws
   		// NullPointerException.
   		ShortName = ShortName.replace("\"", "");
   		CountryName = CountryName.replace("\"", "");
   		LocalityName = LocalityName.replace("\"", "");
   		AdminRegion = AdminRegion.replace("\"", "");
   		ThoroughfareName = ThoroughfareName.replace("\"", "");
   		PremiseNumber = PremiseNumber.replace("\"", "");
   		Comments = Comments.replace("\"", "");
   	   db = TaxiDbHelper.getReadableDatabase();
   	   db.setLockingEnabled(false);
   	   // Only locality, admin region, thoroughfare and premise number are compared. Entries that
   	   // differ only in short name, country, coordinates or comment are counted as the same
   	   // address.
   	   String sqlQuery = "SELECT _id FROM SourceAdr WHERE LocalityName=? AND AdminRegion=? "+
   	   					" AND ThoroughfareName=? AND PremiseNumber=?;";
   	   Cursor c = db.rawQuery(sqlQuery,new String[] { LocalityName, AdminRegion, ThoroughfareName, PremiseNumber });
   	   if (c != null ) {
   	   	    // Only the first match is used. Since AUTOINCREMENT ids start at 1, a _id that is
   	   	    // still 0 means no match was found.
   	   	    if  (c.moveToFirst()) _id = c.getLong(c.getColumnIndexOrThrow("_id"));
   	   }
   	   // The read handle is closed before the write handle is opened, because both use the shared
   	   // db field.
   	   c.close();
   	   db.close(); 
   	if (_id==0){
   		db = TaxiDbHelper.getWritableDatabase();
                ContentValues newValues = new ContentValues();
                // FullName is always stored empty for rows added here.
                newValues.put("FullName", "");
                newValues.put("ShortName", ShortName);
                newValues.put("Lon", Lon);
                newValues.put("Lat", Lat);
                newValues.put("CountryName", CountryName);
                newValues.put("LocalityName", LocalityName);
                newValues.put("AdminRegion", AdminRegion);
                newValues.put("ThoroughfareName", ThoroughfareName);
                newValues.put("PremiseNumber", PremiseNumber);
                newValues.put("Comments", Comments);
                // A new address starts at 1, the same count an existing one gains on each repeat.
                newValues.put("Counter", 1);
                db.insert("SourceAdr", null, newValues);
    		    db.close();
	   	}else{
   	   		db = TaxiDbHelper.getWritableDatabase();
	       // Adds one to the counter and replaces the stored comment with the latest one.
	       sqlQuery = "UPDATE SourceAdr SET Counter=Counter+1,Comments=? WHERE _id=?;";
	       db.execSQL(sqlQuery, new Object[] { Comments, _id });
    	   db.close();
	   	}	   		   	    		     		   
    }

   /**
    * ID is the row _id that LoadSourceAdr places in TBuildingInfo.ID.
    */
   void DelSourceAdr(long ID){
		   db = TaxiDbHelper.getWritableDatabase();
         String sqlQuery = "DELETE FROM SourceAdr WHERE _id=\""+ID+"\";";
         db.execSQL(sqlQuery);
	       db.close();   		   
   }
   
    /**
     * Appends to the given list without clearing it, most used addresses first. Coordinates are
     * turned into strings through float concatenation, for example 55.75f becomes "55.75".
     */
    public void LoadSourceAdr(ArrayList<Object> BuildingInfo_List){
    	try {db = TaxiDbHelper.getReadableDatabase();
    		 db.setLockingEnabled(false);
    		 String sqlQuery = "SELECT * FROM SourceAdr ORDER BY Counter DESC ";
    		 Cursor c = db.rawQuery(sqlQuery,new String[] {  });
    		 if (c != null ) {
    		 	    if  (c.moveToFirst()) {
    		 	        do { try {
    		 	        		// The item is added only after all its fields are read, so a row
    		 	        		// that throws SQLiteException is left out of the list.
    		 	        		TBuildingInfo BuildingInfo = new TBuildingInfo();
    		 	        		BuildingInfo.ID = c.getInt(c.getColumnIndexOrThrow("_id"));
    		 	        		BuildingInfo.FullName = c.getString(c.getColumnIndexOrThrow("FullName"));
    		 	        		BuildingInfo.ShortName = c.getString(c.getColumnIndexOrThrow("ShortName"));
    		 	        		BuildingInfo.Lat = ""+c.getFloat(c.getColumnIndexOrThrow("Lat"));
    		 	        		BuildingInfo.Lon = ""+c.getFloat(c.getColumnIndexOrThrow("Lon"));
    		 	        		BuildingInfo.CountryName = c.getString(c.getColumnIndexOrThrow("CountryName"));
    		 	        		BuildingInfo.LocalityName = c.getString(c.getColumnIndexOrThrow("LocalityName")); 
    		 	        		BuildingInfo.AdminRegion = c.getString(c.getColumnIndexOrThrow("AdminRegion"));
    		 	        		BuildingInfo.ThoroughfareName = c.getString(c.getColumnIndexOrThrow("ThoroughfareName"));
    		 	        		BuildingInfo.PremiseNumber = c.getString(c.getColumnIndexOrThrow("PremiseNumber"));
    		 	        		BuildingInfo.Comment = c.getString(c.getColumnIndexOrThrow("Comments"));
    		 	        		
    		 	        		BuildingInfo_List.add(BuildingInfo);    		 	        		
    		 	        	} catch (SQLiteException se ) {}
    		 	          } while  (c.moveToNext());
    		 	    	}
    		 }
    		 c.close();
             db.close(); 
		}catch (SQLiteException se ) {Log.d("iTaxi","Ошибка подгрузки списка " +se.getMessage());}
    }

    /**
     * Appends the items in _id order, which is the order SaveRequirements inserted them. The
     * database is opened outside the try, so a failure to open reaches the caller.
     */
    public void LoadRequirements(ArrayList<EquipItem> EquipItemList){
	   db = TaxiDbHelper.getReadableDatabase();
	   db.setLockingEnabled(false);
    	try {String sqlQuery = "SELECT * FROM Requirements ORDER BY _id";
    		Cursor c = db.rawQuery(sqlQuery,new String[] {  });
    		if (c != null ) {
                if  (c.moveToFirst()) {
                    do {try{EquipItem EquipItem = new EquipItem();
                        EquipItem.ID = c.getString(c.getColumnIndexOrThrow("ID"));
                        EquipItem.Ext_ID = c.getString(c.getColumnIndexOrThrow("Ext_ID"));
                        EquipItem.Name = c.getString(c.getColumnIndexOrThrow("Name"));
                        EquipItem.SysName = c.getString(c.getColumnIndexOrThrow("SysName"));                        
                        EquipItemList.add(EquipItem);
                    }catch (SQLiteException se ) {}                      
                    } while  (c.moveToNext());
                }
            }
            c.close();
            db.close();
    	}catch (SQLiteException se ) {Log.d("iTaxi","Ошибка подгрузки списка " +se.getMessage());}
	}    

    /**
     * Deletes every row and then inserts the list in order, so an empty list leaves the table
     * empty. The delete runs outside the try, so a failure there reaches the caller.
     */
    public void SaveRequirements(ArrayList<EquipItem> EquipItemList){
		db = TaxiDbHelper.getWritableDatabase();
	    String sqlQuery = "DELETE FROM Requirements ;"; db.execSQL(sqlQuery);    	
		try {db = TaxiDbHelper.getWritableDatabase();
			 for (int i=0; i<EquipItemList.size(); i++){
				EquipItem EquipItem = EquipItemList.get(i);    
                ContentValues EquipItemValues = new ContentValues();
                EquipItemValues.put("ID", EquipItem.ID);
                EquipItemValues.put("Ext_ID", EquipItem.Ext_ID);
                EquipItemValues.put("Name", EquipItem.Name);
                EquipItemValues.put("SysName", EquipItem.SysName);
                // SQLiteDatabase.insert returns -1 on failure rather than throwing; the result is
                // ignored and the loop goes on with the next item.
                db.insert("Requirements", null, EquipItemValues);
				}
				db.close();  
			}catch (SQLiteException se ) {Log.d("iTaxi","Ошибка " + se.getMessage());}	
  	}

    /**
     * Same pattern as LoadRequirements: appends to the caller's list in _id order, and a row that
     * throws SQLiteException is skipped.
     */
    public void LoadCreditCard(ArrayList<ItemClientCard> ItemClientCardList){
 	   db = TaxiDbHelper.getReadableDatabase();
 	   db.setLockingEnabled(false);
     	try {String sqlQuery = "SELECT * FROM ClientCard ORDER BY _id";
     		Cursor c = db.rawQuery(sqlQuery,new String[] {  });
     		if (c != null ) {
                 if  (c.moveToFirst()) {
                     do {try{ItemClientCard ItemClientCard = new ItemClientCard();
                         ItemClientCard.UUID = c.getString(c.getColumnIndexOrThrow("UUID"));
                         ItemClientCard.Type = c.getString(c.getColumnIndexOrThrow("Type"));
                         ItemClientCard.TextInfo = c.getString(c.getColumnIndexOrThrow("TextInfo"));
                         ItemClientCardList.add(ItemClientCard);
                     }catch (SQLiteException se ) {}                      
                     } while  (c.moveToNext());
                 }
             }
             c.close();
             db.close();
     	}catch (SQLiteException se ) {Log.d("iTaxi","Ошибка подгрузки списка " +se.getMessage());}
 	}    

     /**
      * Same replace-all pattern as SaveRequirements: the table is cleared outside the try, and
      * then each item is inserted in list order.
      */
     public void SaveCreditCard(ArrayList<ItemClientCard> ItemClientCardList){
 		db = TaxiDbHelper.getWritableDatabase();
 	    String sqlQuery = "DELETE FROM ClientCard ;"; db.execSQL(sqlQuery);    	
 		try {db = TaxiDbHelper.getWritableDatabase();
 			 for (int i=0; i<ItemClientCardList.size(); i++){
 				ItemClientCard ItemClientCard = ItemClientCardList.get(i);    
                 ContentValues ItemClientCardValues = new ContentValues();
                 ItemClientCardValues.put("UUID", ItemClientCard.UUID);
                 ItemClientCardValues.put("Type", ItemClientCard.Type);
                 ItemClientCardValues.put("TextInfo", ItemClientCard.TextInfo);
                 db.insert("ClientCard", null, ItemClientCardValues);
 				}
 				db.close();  
 			}catch (SQLiteException se ) {Log.d("iTaxi","Ошибка " + se.getMessage());}	
   	} 

}

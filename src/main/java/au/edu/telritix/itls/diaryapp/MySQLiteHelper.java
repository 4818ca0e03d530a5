/*
 * Stores location fixes and trip status changes in a local SQLite database and returns them to
 * callers as lists of doubles, one list per column. The insert and update methods store times in
 * whole seconds, cut from the milliseconds the callers pass, and mark every new row with an
 * uploaded value of 0. The readers pick rows by that value, by location type 1 or by time. After a
 * batch is sent, callers mark its ids with setUploadTrip or setUploadLoc and then prune with
 * deleteTrips or deleteLocs. Each query and update method opens the database itself and closes it
 * before returning.
 */
package au.edu.telritix.itls.diaryapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class MySQLiteHelper extends SQLiteOpenHelper {
  public static final String TABLE_UPLOADS = "uploadLog";
  public static final String TABLE_LOC = "LocationLocLog";
  public static final String TABLE_TRIPS = "tripLog";
  
  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_FILESTR = "fileIdentifier";
  /**
   * In tripLog this column counts upload passes, since setUploadTrip adds 1 each time. In
   * LocationLocLog it is a 0/1 flag that setUploadLoc sets to 1.
   */
  public static final String COLUMN_UPLOADED = "uploadStatus";
  /**
   * Holds whole seconds, because every writer divides the caller's millisecond value by 1000. Time
   * filters such as those in getPntsSince and deleteLocs must also compare in seconds.
   */
  public static final String COLUMN_DT = "ObsDT";
  public static final String COLUMN_GPSDT = "GPSDT";
  public static final String COLUMN_LAT = "lat";
  public static final String COLUMN_LNG = "lng";
  public static final String COLUMN_SPD = "spd";
  public static final String COLUMN_ALT = "altitude";
  public static final String COLUMN_ACC = "accuracy";
  /**
   * The location readers treat a value of 1 as a usable fix and ignore other values.
   */
  public static final String COLUMN_TYPE = "locType";
  public static final String COLUMN_TRIPSTATUS = "tripStatus";
  /**
   * addTripLine stores 0 here, and confTripLine later overwrites it with the confirmed value.
   */
  public static final String COLUMN_CONFIRMED = "tripConfirmed";
  public static final String COLUMN_CONFDT = "confDT";

  private static final String DATABASE_NAME = "activityLog.db";
  /**
   * Raising this number makes onUpgrade run on existing installs, and that discards all stored
   * rows.
   */
  private static final int DATABASE_VERSION = 4;

  // Database creation sql statements
  private static final String DATABASE_CREATE1 = "create table "
    + TABLE_UPLOADS + "("
    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
    + COLUMN_FILESTR + " TEXT, "
    + COLUMN_UPLOADED + " INTEGER);";
  /**
   * SQLite maps the declared types by affinity, so DATETIME and DECIMAL columns get numeric
   * affinity and TINYINT gets integer affinity. The seconds and coordinates stay numbers and sort
   * numerically.
   */
  private static final String DATABASE_CREATE2 = "create table "
	    + TABLE_LOC + "(" 
	    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	    + COLUMN_DT + " DATETIME, "
	    + COLUMN_GPSDT + " DATETIME, "
	    + COLUMN_LAT + " DECIMAL(12,8), "
	    + COLUMN_LNG + " DECIMAL(12,8), "
	    + COLUMN_SPD + " REAL, "
	    + COLUMN_ALT + " REAL, "
	    + COLUMN_ACC + " REAL, "
	    + COLUMN_TYPE + " TINYINT, "
	    + COLUMN_UPLOADED + " TINYINT);";
  private static final String DATABASE_CREATE3 = "create table "
	    + TABLE_TRIPS + "(" 
	    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	    + COLUMN_DT + " DATETIME, "
	    + COLUMN_TRIPSTATUS + " TINYINT, "
	    + COLUMN_CONFIRMED + " TINYINT, "
	    + COLUMN_CONFDT + " DATETIME, "
	    + COLUMN_UPLOADED + " TINYINT);";
  
  public MySQLiteHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    // Runs only when the database file does not exist yet, or when onUpgrade calls it after
    // dropping the tables.
    database.execSQL(DATABASE_CREATE1);
    database.execSQL(DATABASE_CREATE2);
    database.execSQL(DATABASE_CREATE3);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Handle db upgrading: drop all tables and recreate them
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_UPLOADS);
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRIPS);
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOC);
    // The tables are rebuilt empty, so rows that were never uploaded are lost on a version change.
    onCreate(db);
  }

  /**
   * Returns the status of the tripLog row with the latest ObsDT, or 1 when the table is empty.
   * LIMIT 0,1 means the loop sees at most one row.
   */
  public int getTripStatus() {
	  SQLiteDatabase db = getWritableDatabase();
	  int curTrip = 1;
	  
	  // most recent passively detected trip status update:
	  Cursor cursor = db.rawQuery("SELECT " + COLUMN_TRIPSTATUS + " FROM " + TABLE_TRIPS + " ORDER BY " + COLUMN_DT + " DESC LIMIT 0,1", null);
	  while (cursor.moveToNext()) {
		  curTrip = cursor.getInt(0);
	  }
	  cursor.close();
	  db.close();
	  
	  return curTrip;
  }
  
  /**
   * Returns two lists, latitudes then longitudes, newest first, with at most 10 entries each.
   * Index i in both lists is the same fix. Both lists are empty when no type-1 rows exist.
   */
  public ArrayList<ArrayList<Double>> getPrev10() {
	  ArrayList<ArrayList<Double>> latlngs = new ArrayList<ArrayList<Double>>();
	  ArrayList<Double> lat = new ArrayList<Double>();
	  ArrayList<Double> lng = new ArrayList<Double>();
	  SQLiteDatabase db = getWritableDatabase();
	  
	  // get data for previous 10 data points with good location
	  Cursor cursor = db.rawQuery("SELECT " + COLUMN_LAT + ", " + COLUMN_LNG +
     	 " FROM " + TABLE_LOC + " WHERE " + COLUMN_TYPE + " = 1 ORDER BY " + COLUMN_DT + " DESC LIMIT 0,10", null);
     
      while (cursor.moveToNext()) {
    	  lat.add(cursor.getDouble(0));
    	  lng.add(cursor.getDouble(1));
      }
      cursor.close();
      db.close();
      
      latlngs.add(lat); latlngs.add(lng);
      return latlngs;
  }
  
  public ArrayList<ArrayList<Double>> getPntsSince(long obsDT) {
	  ArrayList<ArrayList<Double>> latlngs = new ArrayList<ArrayList<Double>>();
	  ArrayList<Double> lat = new ArrayList<Double>();
	  ArrayList<Double> lng = new ArrayList<Double>();
	  // The stored ObsDT is in seconds, so the millisecond argument is converted first. For
	  // example, 125500 ms becomes 125, and rows with ObsDT 125 or later qualify.
	  long obsSec = obsDT / 1000;
	  SQLiteDatabase db = getWritableDatabase();
     
      // get data for up to 60 data points with good location since obsDT
      Cursor cursor = db.rawQuery("SELECT " + COLUMN_LAT + ", " + COLUMN_LNG +
     	 " FROM " + TABLE_LOC + " WHERE " + COLUMN_TYPE + " = 1 AND " + COLUMN_DT + ">=" + obsSec + " ORDER BY " + COLUMN_DT + " DESC LIMIT 0,60", null);
     
      while (cursor.moveToNext()) {
    	  lat.add(cursor.getDouble(0));
    	  lng.add(cursor.getDouble(1));
      }
      cursor.close();
      db.close();
      
      latlngs.add(lat); latlngs.add(lng);
      return latlngs;
  }

  /**
   * Returns five parallel lists in the order id, ObsDT, status, confirmed, confDT. A row qualifies
   * when its upload count is 0 and tripConfirmed is null, or when its count is 0 or 1 and
   * tripConfirmed is set. A row with a confirmation value therefore keeps matching until
   * setUploadTrip has counted it twice.
   */
  public ArrayList<ArrayList<Double>> getTripsToUpload() {
	  ArrayList<ArrayList<Double>> tripArr = new ArrayList<ArrayList<Double>>();
	  ArrayList<Double> tripId = new ArrayList<Double>();
	  ArrayList<Double> dt = new ArrayList<Double>();
	  ArrayList<Double> status = new ArrayList<Double>();
	  ArrayList<Double> conf = new ArrayList<Double>();
	  ArrayList<Double> confdt = new ArrayList<Double>();
	  
	  SQLiteDatabase db = getWritableDatabase();
	  
	  // There is no ORDER BY here, so the rows come in whatever order SQLite returns them, capped
	  // at 5000.
	  Cursor cursor = db.rawQuery("SELECT " + COLUMN_ID + ", " + COLUMN_DT + ", " + COLUMN_TRIPSTATUS + ", " + COLUMN_CONFIRMED + ", " + COLUMN_CONFDT +
	    	 " FROM " + TABLE_TRIPS + " WHERE (" + COLUMN_UPLOADED + " = 0 AND " + COLUMN_CONFIRMED + " IS NULL)" +
	    	 " OR (" + COLUMN_UPLOADED + " <= 1 AND " + COLUMN_CONFIRMED + " NOT NULL) LIMIT 0,5000", null);
	    
	    while (cursor.moveToNext()) {
	    	tripId.add(cursor.getDouble(0));
	    	dt.add(cursor.getDouble(1));
	    	status.add(cursor.getDouble(2));
	    	conf.add(cursor.getDouble(3));
	    	confdt.add(cursor.getDouble(4));
	    }
	    cursor.close();
	    db.close();
	  
	    tripArr.add(tripId); tripArr.add(dt); tripArr.add(status); tripArr.add(conf); tripArr.add(confdt);
	    return tripArr;    
  }
  
  /**
   * Returns nine parallel lists in the order id, ObsDT, GPSDT, lat, lng, speed, altitude, accuracy
   * and type. They cover up to 2500 rows not yet flagged as uploaded, oldest ObsDT first, so a
   * backlog is drained from its start.
   */
  public ArrayList<ArrayList<Double>> getLocsToUpload() {
	  ArrayList<ArrayList<Double>> latlngs = new ArrayList<ArrayList<Double>>();
	  ArrayList<Double> locId = new ArrayList<Double>();
	  ArrayList<Double> lat = new ArrayList<Double>();
	  ArrayList<Double> lng = new ArrayList<Double>();
	  ArrayList<Double> dt = new ArrayList<Double>();
	  ArrayList<Double> gpsdt = new ArrayList<Double>();
	  ArrayList<Double> spd = new ArrayList<Double>();
	  ArrayList<Double> alt = new ArrayList<Double>();
	  ArrayList<Double> acc = new ArrayList<Double>();
	  ArrayList<Double> locType = new ArrayList<Double>();
	  
	  SQLiteDatabase db = getWritableDatabase();
	  
	  Cursor cursor = db.rawQuery("SELECT " + COLUMN_ID + ", " + COLUMN_DT + ", " + COLUMN_GPSDT + ", " + COLUMN_LAT + ", " + COLUMN_LNG 
			  		+ ", " + COLUMN_SPD + ", " + COLUMN_ALT + ", " + COLUMN_ACC + ", " + COLUMN_TYPE +
	    	 " FROM " + TABLE_LOC + " WHERE " + COLUMN_UPLOADED + " = 0 ORDER BY " + COLUMN_DT + " LIMIT 0,2500", null);
	    
	    while (cursor.moveToNext()) {
	    	// The id is read as an int and widened to double so that it fits the same list type as
	    	// the other columns.
	    	locId.add((double)cursor.getInt(0));
	    	dt.add(cursor.getDouble(1));
	    	gpsdt.add(cursor.getDouble(2));
	    	lat.add(cursor.getDouble(3));
    	  	lng.add(cursor.getDouble(4));
    	  	spd.add(cursor.getDouble(5));
    	  	alt.add(cursor.getDouble(6));
    	  	acc.add(cursor.getDouble(7));
    	  	locType.add(cursor.getDouble(8));
	    }
	    cursor.close();
	    db.close();
	    
	    latlngs.add(locId); latlngs.add(dt); latlngs.add(gpsdt); latlngs.add(lat); latlngs.add(lng); 
	    latlngs.add(spd); latlngs.add(alt); latlngs.add(acc); latlngs.add(locType);
	    return latlngs;    
}
  
  /**
   * Inserts one fix with its uploaded flag at 0, which makes it eligible for getLocsToUpload.
   * Integer division truncates the times, so 61999 ms is stored as 61.
   */
  public void addLocLine(long obsdt, long gpsdt, double lat, double lng, float spd, float acc, double alt, int loctype) {
	  SQLiteDatabase db = this.getWritableDatabase();
      ContentValues values = new ContentValues();
      values.put(COLUMN_DT, obsdt/1000);
      values.put(COLUMN_GPSDT, gpsdt/1000);
      values.put(COLUMN_LAT, lat);
      values.put(COLUMN_LNG, lng);
      values.put(COLUMN_ACC, acc);
      values.put(COLUMN_ALT, alt);
      values.put(COLUMN_SPD, spd);
      values.put(COLUMN_TYPE, loctype);
      values.put(COLUMN_UPLOADED, 0);
      db.insert(TABLE_LOC, null, values);
      db.close();
  }
  
  /**
   * Returns the rowid from insert, which is -1 if the insert fails. Callers pass this id to
   * confTripLine to attach a confirmation later.
   */
  public long addTripLine(long obsdt, int status) {
	  SQLiteDatabase db = this.getWritableDatabase();
	  
      ContentValues values = new ContentValues();
      // add data
      values.put(COLUMN_DT, obsdt / 1000);
      values.put(COLUMN_TRIPSTATUS, status);
      values.put(COLUMN_CONFIRMED, 0);
      values.put(COLUMN_UPLOADED, 0);
      long rowid = db.insert(TABLE_TRIPS, null, values);

      db.close();
      return rowid;
  }
  
  /**
   * Updates only the row whose _id equals rowid, and changes nothing if no such row exists. The
   * upload count is left as it is, so a trip already sent once, with a count of 1, matches the
   * second clause of getTripsToUpload again.
   */
  public void confTripLine(long confDT, int confVal, long rowid) {
	  String strFilter = COLUMN_ID + "=" + rowid;
	  SQLiteDatabase db = getWritableDatabase();

      // add data
      ContentValues values = new ContentValues();
      values.put(COLUMN_CONFIRMED, confVal);
      values.put(COLUMN_CONFDT, confDT / 1000);

      db.update(TABLE_TRIPS, values, strFilter, null);
      db.close();
  }
  
  /**
   * triplist is a comma-separated id list pasted into IN (…), for example "3,4,7". Each listed
   * row's counter goes up by one, so calling this twice for the same ids counts two passes.
   */
  public void setUploadTrip(String triplist) {
      SQLiteDatabase db = getWritableDatabase();
      Cursor cu;
      cu = db.rawQuery("UPDATE " + TABLE_TRIPS + " SET " + COLUMN_UPLOADED + " = " + COLUMN_UPLOADED + " + 1 WHERE " + COLUMN_ID + " IN (" + triplist + ")", null);
      cu.moveToFirst(); // Seek to first row, which runs the statement
      cu.close(); // Close cursor
      db.close(); // close db
  }
  
  /**
   * Removes trips whose upload count has reached maxUpload. For example, with maxUpload 2, rows
   * counted 2 or more go and rows at 0 or 1 stay.
   */
  public void deleteTrips(int maxUpload) {
      SQLiteDatabase db = getWritableDatabase();
      Cursor cu;
      
      // delete rows
      cu = db.rawQuery("DELETE FROM " + TABLE_TRIPS + " WHERE " + COLUMN_UPLOADED + " >= " + maxUpload, null);
      cu.moveToFirst(); // Seek to first row, which runs the statement
      cu.close(); // Close cursor
      db.close(); // close db
  }
  
  public void setUploadLoc(String loclist) {
      SQLiteDatabase db = getWritableDatabase();
      Cursor cu;
      // Sets the flag to 1 instead of incrementing it, so marking the same ids again leaves them
      // unchanged.
      cu = db.rawQuery("UPDATE " + TABLE_LOC + " SET " + COLUMN_UPLOADED + " = 1 WHERE " + COLUMN_ID + " IN (" + loclist + ")", null);
      cu.moveToFirst(); // Seek to first row, which runs the statement
      cu.close(); // Close cursor
      db.close(); // close db
  }
  
  public void deleteLocs() {
	  // ensures 20 minutes is retained post-uploading
      long secObs = (System.currentTimeMillis() / 1000) - (20 * 60);
      SQLiteDatabase db = getWritableDatabase();
      Cursor cu;
      
      // delete rows
      cu = db.rawQuery("DELETE FROM " + TABLE_LOC + " WHERE " + COLUMN_UPLOADED + " = 1 AND " + COLUMN_DT + " < " + secObs, null);
      cu.moveToFirst(); // Seek to first row, which runs the statement
      cu.close(); // Close cursor
      db.close(); // close db
  }
}

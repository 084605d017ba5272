/*
 * Stores road trips, the pothole readings recorded on them, name/value settings, a licence flag
 * and one purchase record in an encrypted SQLCipher database. The first open runs onCreate, which
 * builds the five tables and seeds one EXPIRY_FLAG row and one purchase row; the purchase getters
 * and the expiry update rely on those seeded rows. Each public method opens the database with the
 * same key held in the password field. TRIP_READING rows point at TRIP_MASTER through
 * trip_master_id, and getTripMasters joins the two to count readings per trip.
 */
package app.lanbevel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import model.SystemConfig;
import model.Trip;
import model.PotholeRecord;

/**
 * Keeps trips, their pothole readings, system settings, the licence flag and the purchase state in
 * one SQLCipher-encrypted database named LANBEVEL.db.
 */
public class RbDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Key passed to every getWritableDatabase and getReadableDatabase call, so it must match the
     * key the database file was first created with or opening it fails.
     */
    private String password = "YOUR_DATABASE_PASSWORD";
    /**
     * Trip header table; id is a UUID string set by insertTrip, and the four coordinate columns
     * stay NULL until updateTrip writes them.
     */
    private String createTripMasterSql = "CREATE TABLE TRIP_MASTER(id TEXT," +
            "from_trip_name TEXT," +
            "to_trip_name TEXT, " +
            "start_latitude REAL, " +
            "start_longitude REAL, " +
            "end_latitude REAL, " +
            "end_longitude REAL, " +
            "trip_distance REAL" +
            ",created_date TEXT)";

    private String createLogTableSql ="create table log (id int,error text,date text)";

    /**
     * One row per recorded pothole or asset; trip_master_id holds the owning TRIP_MASTER id, and
     * an empty or NULL image_path is what getTripMasters treats as a non-premium reading.
     */
    private String createTripReadingSql = "CREATE TABLE TRIP_READING(id TEXT," +
            "pothole_latitude REAL," +
            "pothole_longitude REAL, " +
            "asset_type TEXT, " +
            "image_path TEXT, " +
            "trip_master_id TEXT,created_date TEXT" +
            ",FOREIGN KEY (trip_master_id) REFERENCES TRIP_MASTER (id)" +
            ")";


    /**
     * Holds a single status integer seeded as 0 in onCreate.
     */
    private String createExpiryFlagSql = "CREATE TABLE EXPIRY_FLAG(licensestatus INTEGER)";
    /**
     * Holds a single row seeded by insertDefaultPurchase, so every purchase getter reads the first
     * row and every purchase update, having no WHERE clause, rewrites it.
     */
    private String createPurchaseSql = "CREATE TABLE PURCHASE(id TEXT, name TEXT, pstatus INTEGER,orderId text,purchaseToken text,purchaseTime text,endTime text)";
    /**
     * Settings are stored as text pairs and read back in bulk by getSystemConfigs.
     */
    private String createSystemConfigSql = "CREATE TABLE SYSTEM_CONFIG(id TEXT, config_name TEXT, config_value TEXT, created_date TEXT)";


    private final Context context;

    public RbDatabaseHelper(Context context) {
        super(context, "LANBEVEL.db", null, 1);
        // The SQLCipher native libraries must be loaded before any of the password-taking open
        // calls below can succeed, so this runs in the constructor ahead of every query.
        SQLiteDatabase.loadLibs(context);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The trip table is created before the reading table because the reading table's foreign
        // key names it.
        db.execSQL(createTripMasterSql);
        db.execSQL(createTripReadingSql);
        db.execSQL(createExpiryFlagSql);
        db.execSQL(createPurchaseSql);
        db.execSQL(createSystemConfigSql);

        // Seeds the one flag row with status 0, the value updateExpiryFlag later matches on.
        insertExpiryFlag(db, 0);

        insertDefaultPurchase(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Takes the database handed to onCreate rather than opening one, since opening a new handle
     * from inside onCreate is not possible while the helper is still creating the file.
     */
    public void insertExpiryFlag(SQLiteDatabase database, int i)
    {
        ContentValues expiry_values = new ContentValues();
        expiry_values.put("licensestatus", i);

        database.insert("EXPIRY_FLAG", null, expiry_values);
    }

    /**
     * Seeds the purchase row with pstatus 0 and empty strings, so before updatePurchase runs
     * isPurchased returns false and the token, time and end-time getters return empty strings.
     */
    private void insertDefaultPurchase(SQLiteDatabase database) {
        ContentValues purchaseValues = new ContentValues();

        purchaseValues.put("id", "rbp_monthly_1");
        purchaseValues.put("name", "PDF");
        purchaseValues.put("orderId", "");
        purchaseValues.put("purchaseToken", "");
        purchaseValues.put("pstatus", 0);
        purchaseValues.put("purchaseTime", "");
        purchaseValues.put("endTime", "");

        database.insert("purchase", null, purchaseValues);
    }

    /**
     * Runs one arbitrary statement inside a transaction and returns true on success; on any
     * exception it prints the trace and returns false, and because setTransactionSuccessful was
     * never reached, endTransaction rolls the change back.
     */
    public boolean executeSql(String sql){
        SQLiteDatabase db = this.getWritableDatabase(password);
        try {
            db.beginTransaction();
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } catch (Exception e){
            e.printStackTrace();
            return false;
        } finally {
            // The finally block ends the transaction and closes the handle on both the success and
            // the failure path, including after the return false.
            db.endTransaction();
            db.close();
        }
        return true;
    }

    /**
     * Returns a raw list of SystemConfig objects in the order SQLite yields the rows, or an empty
     * list when the table is empty.
     */
    public ArrayList getSystemConfigs(){
        SystemConfig systemConfig;
        String id,config_name, config_value, created_date;

        SQLiteDatabase db = this.getReadableDatabase(password);
        String selectQuery = "select * from SYSTEM_CONFIG";
        Cursor cursor = db.rawQuery(selectQuery,null);

        ArrayList systemConfigList = new ArrayList();
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                config_name = cursor.getString(cursor.getColumnIndexOrThrow("config_name"));
                config_value = cursor.getString(cursor.getColumnIndexOrThrow("config_value"));
                created_date = cursor.getString(cursor.getColumnIndexOrThrow("created_date"));

                systemConfig = new SystemConfig(id, config_name, config_value, created_date);

                systemConfigList.add(systemConfig);

                cursor.moveToNext();
            }
        }

        if(cursor != null && !cursor.isClosed())
            cursor.close();

        return  systemConfigList;
    }

    /**
     * Deletes every settings row; with a null where clause nothing is filtered.
     */
    public void clearSystemConfig(){
        SQLiteDatabase db = this.getWritableDatabase(password);
        db.delete("SYSTEM_CONFIG", null, null);
        db.close();

    }

    /**
     * Ignores any id already on the passed object and stores a fresh random UUID instead,
     * returning that id so the caller can refer to the new row.
     */
    public String insertSystemConfig(SystemConfig systemConfig) {
        SQLiteDatabase db = this.getWritableDatabase(password);
        ContentValues values = new ContentValues();

        String id = UUID.randomUUID().toString();
        values.put("id", id);
        values.put("config_name", systemConfig.getConfigName());
        values.put("config_value", systemConfig.getConfigValue());
        values.put("created_date", systemConfig.getCreatedDate());

        db.insert("SYSTEM_CONFIG", null, values);

        return id;
    }

    /**
     * Writes only names, distance and creation date under a new UUID; the coordinate columns are
     * left NULL for a later updateTrip, and the new id is returned for that call and for the
     * readings' trip_master_id.
     */
    public String insertTrip(Trip trip){
        SQLiteDatabase db = this.getWritableDatabase(password);
        ContentValues values = new ContentValues();

        String id = UUID.randomUUID().toString();
        values.put("id", id);
        values.put("from_trip_name", trip.getFromTripName());
        values.put("to_trip_name", trip.getToTripName());
        values.put("trip_distance", trip.getTripDistance());

        values.put("created_date", trip.getCreatedDate());
        db.insert("TRIP_MASTER", null, values);

        return id;
    }

    /**
     * Rewrites names, all four coordinates and distance for the row whose id equals trip.getId();
     * created_date is not touched, so the value from insertTrip stays.
     */
    public void updateTrip(Trip trip){
        SQLiteDatabase db = this.getWritableDatabase(password);
        ContentValues values = new ContentValues();

        values.put("from_trip_name", trip.getFromTripName());
        values.put("to_trip_name", trip.getToTripName());
        values.put("start_latitude", trip.getStartLatitude());
        values.put("start_longitude", trip.getStartLongitude());
        values.put("end_latitude", trip.getEndLatitude());
        values.put("end_longitude", trip.getEndLongitude());
        values.put("trip_distance", trip.getTripDistance());
        db.update("TRIP_MASTER", values,  "id= ?", new String[]{ String.valueOf(trip.getId()) });
    }

    /**
     * Removes only the TRIP_MASTER row; this method issues no delete against TRIP_READING, so any
     * readings carrying that id are left in place.
     */
    public void deleteTripMaster(String value){
        SQLiteDatabase db = this.getWritableDatabase(password);
        String table ="TRIP_MASTER";
        String whereClause ="id = ? ";
        String[] whereArgs = { value };
        db.delete(table, whereClause, whereArgs);
    }

    /**
     * Returns null when no trip has the given id; coordinates are read as floats even though the
     * columns are REAL.
     */
    public Trip getTripMaster(String value){
        Trip trip = null;
        String id, from_trip_name, to_trip_name, created_date;
        float start_latitude, start_longitude, end_latitude, end_longitude, trip_distance;

        SQLiteDatabase db = this.getReadableDatabase(password);
        String selectQuery = "select * from TRIP_MASTER where id = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{ String.valueOf(value) });

        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();

            id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            from_trip_name = cursor.getString(cursor.getColumnIndexOrThrow("from_trip_name"));
            to_trip_name = cursor.getString(cursor.getColumnIndexOrThrow("to_trip_name"));
            start_latitude = cursor.getFloat(cursor.getColumnIndexOrThrow("start_latitude"));
            start_longitude = cursor.getFloat(cursor.getColumnIndexOrThrow("start_longitude"));
            end_latitude = cursor.getFloat(cursor.getColumnIndexOrThrow("end_latitude"));
            end_longitude = cursor.getFloat(cursor.getColumnIndexOrThrow("end_longitude"));
            trip_distance = cursor.getFloat(cursor.getColumnIndexOrThrow("trip_distance"));
            created_date = cursor.getString(cursor.getColumnIndexOrThrow("created_date"));

            // The constructor takes no coordinates, so they are applied through setters after
            // building the object.
            trip = new Trip(id, from_trip_name, to_trip_name,  created_date, trip_distance);
            trip.setStartLatitude(start_latitude);
            trip.setStartLongitude(start_longitude);
            trip.setEndLatitude(end_latitude);
            trip.setEndLongitude(end_longitude);
        }

        if(cursor != null && !cursor.isClosed())
            cursor.close();
        return trip;
    }



    /**
     * Returns every trip, newest created_date first, each with a reading count and a 0/1 premium
     * flag filled in by the joined query.
     */
    public ArrayList getTripMasters(){
        Trip trip;
        String id, from_trip_name, to_trip_name, created_date;
        int total_reading, isPremiumReport;
        float trip_distance;
        SQLiteDatabase db = this.getReadableDatabase(password);
        // A trip counts as a premium report when its readings carry an image path
        String selectQuery = "select tm.id , tm.from_trip_name , tm.to_trip_name , tm.trip_distance , tm.created_date , COUNT(tr.trip_master_id) AS total_reading, " +
                " CASE " +
                "   WHEN tr.image_path IS NULL OR tr.image_path = '' THEN '0' " +
                "   ELSE '1' END AS isPremiumReport " +
                " from TRIP_MASTER tm " +
                "LEFT JOIN TRIP_READING tr ON tm.id=tr.trip_master_id GROUP BY tm.id order by tm.created_date desc ";
        // The LEFT JOIN keeps trips without readings: for such a trip every tr column is NULL, so
        // COUNT(tr.trip_master_id) gives 0 and the CASE gives '0'. A trip with three readings
        // gives total_reading 3. Because image_path is neither grouped nor aggregated, SQLite
        // takes it from one reading row of the group, and the flag reflects that single row.
        Cursor cursor = db.rawQuery(selectQuery,null);

        ArrayList tripMasterList = new ArrayList();
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                from_trip_name = cursor.getString(cursor.getColumnIndexOrThrow("from_trip_name"));
                to_trip_name = cursor.getString(cursor.getColumnIndexOrThrow("to_trip_name"));
                trip_distance = cursor.getFloat(cursor.getColumnIndexOrThrow("trip_distance"));
                created_date = cursor.getString(cursor.getColumnIndexOrThrow("created_date"));
                total_reading = cursor.getInt(cursor.getColumnIndexOrThrow("total_reading"));
                // The CASE yields the text '0' or '1', which getInt converts to the integer set on
                // the trip.
                isPremiumReport = cursor.getInt(cursor.getColumnIndexOrThrow("isPremiumReport"));

                trip = new Trip(id, from_trip_name, to_trip_name,  created_date, trip_distance);
                trip.setTotalReading(total_reading);
                trip.setIsPremiumReport(isPremiumReport);

                tripMasterList.add(trip);
                cursor.moveToNext();
            }
        }
        if(cursor != null && !cursor.isClosed())
            cursor.close();
        return  tripMasterList;
    }

    /**
     * Only rows whose status is currently 0 are changed, so once the seeded row has been set to a
     * non-zero value later calls match nothing; the method returns true whether or not a row was
     * updated.
     */
    public boolean updateExpiryFlag(int i){
        SQLiteDatabase db = this.getWritableDatabase(password);

        // New value for one column
        ContentValues values = new ContentValues();
        values.put("licensestatus", i);

        String selection = "licensestatus=?";
        String[] selectionArgs = { "0" };

        db.update(
                "EXPIRY_FLAG",
                values,
                selection,
                selectionArgs);
        return true;
    }

    /**
     * Returns a trip's readings as PotholeRecord objects, or an empty list when the id has none.
     */
    public ArrayList getTripReadings(String reference_id){
        String id, image_path, asset_type, trip_master_id, created_date;
        double pothole_latitude, pothole_longitude;

        SQLiteDatabase db = this.getReadableDatabase(password);
        // created_date is TEXT, so ascending order is string order and matches time order only if
        // dates are stored in a sortable format.
        String selectQuery = "select * from TRIP_READING where trip_master_id = ?" + " order by created_date ASC ";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{ String.valueOf(reference_id) });

        ArrayList list = new ArrayList();
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                pothole_latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("pothole_latitude"));
                pothole_longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("pothole_longitude"));
                asset_type = cursor.getString(cursor.getColumnIndexOrThrow("asset_type"));
                image_path = cursor.getString(cursor.getColumnIndexOrThrow("image_path"));
                trip_master_id = cursor.getString(cursor.getColumnIndexOrThrow("trip_master_id"));
                created_date = cursor.getString(cursor.getColumnIndexOrThrow("created_date"));

                PotholeRecord result = new PotholeRecord(id, pothole_latitude, pothole_longitude, image_path, trip_master_id, created_date);
                result.setAssetType(asset_type);

                list.add(result);
                cursor.moveToNext();
            }
        }

        if(cursor != null && !cursor.isClosed())
            cursor.close();
        return  list;
    }

    /**
     * Stores the order id, token, start time and end time on the purchase row without changing
     * pstatus, which updatePurchaseStatus sets on its own.
     */
    public void updatePurchase(String order_id, String purchase_token, String purchase_time, String purchase_end_time){

        SQLiteDatabase db = this.getWritableDatabase(password);

        // New value for one column
        ContentValues values = new ContentValues();
        values.put("orderId", order_id);
        values.put("purchaseToken", purchase_token);
        values.put("purchaseTime", purchase_time);
        values.put("endTime", purchase_end_time);

        // Every row is updated
        String selection = null;
        String[] selectionArgs = null;

        db.update(
                "purchase",
                values,
                selection,
                selectionArgs);
    }

    /**
     * Sets pstatus on the purchase row; Android binds a Boolean as 1 or 0, which is the value
     * isPurchased compares with 1.
     */
    public void updatePurchaseStatus(Boolean pstatus) {
        SQLiteDatabase db = this.getWritableDatabase(password);

        // New value for one column
        ContentValues values = new ContentValues();
        values.put("pstatus", pstatus);

        // Every row is updated
        String selection = null;
        String[] selectionArgs = null;

        db.update(
                "purchase",
                values,
                selection,
                selectionArgs);
    }

    /**
     * Reads pstatus from the first purchase row; with no rows moveToFirst fails, the count is 0
     * and the method returns false.
     */
    public boolean isPurchased(){
        int pstatus = 0;

        SQLiteDatabase db = this.getWritableDatabase(password);
        String selectQuery = "select * from purchase ";
        Cursor cursor = db.rawQuery(selectQuery,null);
        cursor.moveToFirst();

        // The count check guards the read, since moveToFirst on an empty cursor leaves no row to
        // read from.
        if(cursor.getCount() > 0)
            pstatus = cursor.getInt(cursor.getColumnIndex("pstatus"));

        if(!cursor.isClosed())
            cursor.close();

        return pstatus == 1 ? true: false;
    }

    /**
     * Returns the token from the first purchase row, or an empty string when the table has no
     * rows.
     */
    public String getPurchaseToken(){
        String purchaseToken = "";

        SQLiteDatabase db = this.getWritableDatabase(password);
        String selectQuery = "select * from purchase ";
        Cursor cursor = db.rawQuery(selectQuery,null);
        cursor.moveToFirst();

        if(cursor.getCount() > 0)
            purchaseToken = cursor.getString(cursor.getColumnIndex("purchaseToken"));

        if(!cursor.isClosed())
            cursor.close();

        return purchaseToken;
    }

    /**
     * Returns the stored purchase time text, or an empty string when the table has no rows or
     * before updatePurchase has run.
     */
    public String getPurchaseTime(){
        String purchaseTime = "";

        SQLiteDatabase db = this.getWritableDatabase(password);
        String selectQuery = "select * from purchase ";
        Cursor cursor = db.rawQuery(selectQuery,null);
        cursor.moveToFirst();

        if(cursor.getCount() > 0)
            purchaseTime = cursor.getString(cursor.getColumnIndex("purchaseTime"));

        if(!cursor.isClosed())
            cursor.close();

        return purchaseTime;
    }

    /**
     * Reads the endTime column of the first purchase row, falling back to an empty string when the
     * table has no rows.
     */
    public String getPurchaseEndTime(){
        String purchaseEndTime = "";

        SQLiteDatabase db = this.getWritableDatabase(password);
        String selectQuery = "select * from purchase ";
        Cursor cursor = db.rawQuery(selectQuery,null);
        cursor.moveToFirst();

        if(cursor.getCount() > 0)
            purchaseEndTime = cursor.getString(cursor.getColumnIndex("endTime"));

        if(!cursor.isClosed())
            cursor.close();

        return purchaseEndTime;
    }

}

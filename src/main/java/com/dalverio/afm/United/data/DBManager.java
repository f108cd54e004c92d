/*
 * Stores measurement records in one SQLite table and maps each row to and from AFMObject. Each
 * public method opens its own database handle from the helper and runs one insert, update, delete
 * or query. Query methods copy cursor columns 0 to 8 into a fresh AFMObject, in the order of the
 * projection. Each method closes the cursor and database before returning. The two windowed
 * queries parse the date column as "yyyy/MM/dd HH:mm:ss" text and walk rows from the highest id
 * down, stopping at the first row outside the window, so they treat id order as date order.
 */
package com.dalverio.afm.United.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvidex.sunlib.Log.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DBManager extends SQLiteOpenHelper {

    static final String AFM_DB_NAME = "afm_data.db";
    static final String AFM_DB_TABLE_NAME = "AFM_TABLE";

    static final String AFM_DB_KEY_ID = "AFM_KEY_ID";
    static final String AFM_DB_KEY_TYPE = "AFM_KEY_TYPE";
    static final String AFM_DB_KEY_DATE = "AFM_KEY_DATE";
    static final String AFM_DB_KEY_VALUE = "AFM_KEY_VALUE";
    static final String AFM_DB_KEY_POSITION_LAT = "AFM_KEY_POSITION_LAT";
    static final String AFM_DB_KEY_POSITION_LNG = "AFM_KEY_POSITION_LNG";
    static final String AFM_DB_KEY_PICTURE = "AFM_KEY_PICTURE";
    static final String AFM_DB_KEY_MEMO = "AFM_KEY_MEMO";
    static final String AFM_DB_KEY_SINGLE_DATA = "AFM_KEY_SINGLE_DATA";

    /**
     * Raising this version makes onUpgrade drop and recreate the table, which discards every
     * stored row.
     */
    static final int AFM_DB_VERSION = 1;


    public DBManager(Context context) {
        super(context, AFM_DB_NAME, null, AFM_DB_VERSION);
    }

    @Override


    public void onCreate(SQLiteDatabase db) {

        // Every column except the id, type and single-test flag is TEXT, so the measurement value
        // is stored as a string and parsed back to an integer where it is compared.
        String CREATE_TABLE_PRODUCT = "CREATE TABLE " + AFM_DB_TABLE_NAME +
                "( " +
                AFM_DB_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                AFM_DB_KEY_TYPE + " INTEGER, " +
                AFM_DB_KEY_DATE + " TEXT, " +
                AFM_DB_KEY_VALUE + " TEXT, " +
                AFM_DB_KEY_POSITION_LAT + " TEXT, " +
                AFM_DB_KEY_POSITION_LNG + " TEXT, " +
                AFM_DB_KEY_PICTURE + " TEXT, " +
                AFM_DB_KEY_MEMO + " TEXT, " +
                AFM_DB_KEY_SINGLE_DATA + " INTEGER" +
                ");";

        db.execSQL(CREATE_TABLE_PRODUCT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {
        db.execSQL("DROP TABLE IF EXISTS " + AFM_DB_TABLE_NAME);
        onCreate(db);
    }

    /**
     * Returns the row id given by SQLiteDatabase.insert, which is -1 when the insert fails; the id
     * column autoincrements, so obj.id is neither written nor updated here.
     */
    public long insertData(AFMObject obj) {
        ContentValues data = new ContentValues();
        data.put(AFM_DB_KEY_TYPE, obj.type);
        data.put(AFM_DB_KEY_DATE, obj.date);
        data.put(AFM_DB_KEY_VALUE, obj.value);
        data.put(AFM_DB_KEY_POSITION_LAT, obj.position_lat);
        data.put(AFM_DB_KEY_POSITION_LNG, obj.position_lng);
        data.put(AFM_DB_KEY_PICTURE, obj.picture);
        data.put(AFM_DB_KEY_MEMO, obj.memo);
        // The boolean is stored as 1 or 0, and every reader below turns it back into true only for
        // 1.
        data.put(AFM_DB_KEY_SINGLE_DATA, obj.single_test ? 1 : 0);

        SQLiteDatabase db = this.getWritableDatabase();

        long id = db.insert(AFM_DB_TABLE_NAME, null, data);
        db.close();

        return id;
    }

    /**
     * Rewrites all columns of the row whose id equals obj.id; if no row has that id, nothing
     * changes and no error is raised.
     */
    public void updateData(AFMObject obj) {
        ContentValues data = new ContentValues();
        data.put(AFM_DB_KEY_TYPE, obj.type);
        data.put(AFM_DB_KEY_DATE, obj.date);
        data.put(AFM_DB_KEY_VALUE, obj.value);
        data.put(AFM_DB_KEY_POSITION_LAT, obj.position_lat);
        data.put(AFM_DB_KEY_POSITION_LNG, obj.position_lng);
        data.put(AFM_DB_KEY_PICTURE, obj.picture);
        data.put(AFM_DB_KEY_MEMO, obj.memo);
        data.put(AFM_DB_KEY_SINGLE_DATA, obj.single_test ? 1 : 0);

        SQLiteDatabase db = this.getWritableDatabase();
        db.update(AFM_DB_TABLE_NAME, data, AFM_DB_KEY_ID + " = ?", new String[]{String.valueOf(obj.id)});
        db.close();
    }

    public void deleteData(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(AFM_DB_TABLE_NAME, AFM_DB_KEY_ID + " = ?", new String[]{String.valueOf(id)});
        db.close();
    }

    /**
     * Empties the table but keeps its schema, unlike onUpgrade which drops and recreates it.
     */
    public void deleteAllData() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(AFM_DB_TABLE_NAME, null, null);
        db.close();
    }

    /**
     * Expects a row with this id to exist, because the columns are read directly after moveToFirst
     * from the single matching row.
     */
    public AFMObject getData(int id) {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                AFM_DB_TABLE_NAME,
                new String[]{
                        AFM_DB_KEY_ID,
                        AFM_DB_KEY_TYPE,
                        AFM_DB_KEY_DATE,
                        AFM_DB_KEY_VALUE,
                        AFM_DB_KEY_POSITION_LAT,
                        AFM_DB_KEY_POSITION_LNG,
                        AFM_DB_KEY_PICTURE,
                        AFM_DB_KEY_MEMO,
                        AFM_DB_KEY_SINGLE_DATA
                },
                AFM_DB_KEY_ID + "=?",
                new String[]{
                        String.valueOf(id)
                }, null, null, null, null
        );

        if (cursor != null)
            cursor.moveToFirst();

        AFMObject obj = new AFMObject();
        // Integer columns are read with getString and parsed, which works because SQLite returns
        // the text form of an integer value.
        obj.id = Integer.parseInt(cursor.getString(0));
        obj.type = Integer.parseInt(cursor.getString(1));
        obj.date = cursor.getString(2);
        obj.value = cursor.getString(3);
        obj.position_lat = cursor.getString(4);
        obj.position_lng = cursor.getString(5);
        obj.picture = cursor.getString(6);
        obj.memo = cursor.getString(7);
        obj.single_test = Integer.parseInt(cursor.getString(8)) == 1;

        cursor.close();
        db.close();

        return obj;
    }

    /**
     * No ORDER BY is given, so rows come back in whatever order SQLite returns them; an empty list
     * means no row has this type.
     */
    public List<AFMObject> getDataListByType(int type) {

        List<AFMObject> objList = new ArrayList<AFMObject>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                AFM_DB_TABLE_NAME,
                new String[]{
                        AFM_DB_KEY_ID,
                        AFM_DB_KEY_TYPE,
                        AFM_DB_KEY_DATE,
                        AFM_DB_KEY_VALUE,
                        AFM_DB_KEY_POSITION_LAT,
                        AFM_DB_KEY_POSITION_LNG,
                        AFM_DB_KEY_PICTURE,
                        AFM_DB_KEY_MEMO,
                        AFM_DB_KEY_SINGLE_DATA
                },
                AFM_DB_KEY_TYPE + "=?",
                new String[]{
                        String.valueOf(type)
                }, null, null, null, null
        );

        if (cursor.moveToFirst()) {
            do {
                AFMObject obj = new AFMObject();
                obj.id = Integer.parseInt(cursor.getString(0));
                obj.type = Integer.parseInt(cursor.getString(1));
                obj.date = cursor.getString(2);
                obj.value = cursor.getString(3);
                obj.position_lat = cursor.getString(4);
                obj.position_lng = cursor.getString(5);
                obj.picture = cursor.getString(6);
                obj.memo = cursor.getString(7);
                obj.single_test = Integer.parseInt(cursor.getString(8)) == 1;

                objList.add(obj);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return objList;
    }

    /**
     * The query sorts by id descending and limits the result to count rows, so it selects the
     * newest entries; walking the cursor from last to first then lists them oldest first. For ids
     * 1 to 10 and count 3 the cursor holds 10, 9, 8 and the list becomes 8, 9, 10.
     */
    public List<AFMObject> getRecentDataListByType(int type, int count) {
        List<AFMObject> objList = new ArrayList<AFMObject>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                AFM_DB_TABLE_NAME,
                new String[]{
                        AFM_DB_KEY_ID,
                        AFM_DB_KEY_TYPE,
                        AFM_DB_KEY_DATE,
                        AFM_DB_KEY_VALUE,
                        AFM_DB_KEY_POSITION_LAT,
                        AFM_DB_KEY_POSITION_LNG,
                        AFM_DB_KEY_PICTURE,
                        AFM_DB_KEY_MEMO,
                        AFM_DB_KEY_SINGLE_DATA
                },
                AFM_DB_KEY_TYPE + "=?",
                new String[]{
                        String.valueOf(type)
                }, null, null, AFM_DB_KEY_ID + " DESC", String.valueOf(count)
        );

        if (cursor.moveToLast()) {
            do {
                AFMObject obj = new AFMObject();
                obj.id = Integer.parseInt(cursor.getString(0));
                obj.type = Integer.parseInt(cursor.getString(1));
                obj.date = cursor.getString(2);
                obj.value = cursor.getString(3);
                obj.position_lat = cursor.getString(4);
                obj.position_lng = cursor.getString(5);
                obj.picture = cursor.getString(6);
                obj.memo = cursor.getString(7);
                obj.single_test = Integer.parseInt(cursor.getString(8)) == 1;

                objList.add(obj);
            } while (cursor.moveToPrevious());
        }

        cursor.close();
        db.close();

        return objList;
    }

    /**
     * Counts rows of this type that are not single tests and whose value is at least warningValue.
     * Each row must also be dated no earlier than the later of two bounds: midnight 29 days before
     * now, and currentDateString, which must follow the "yyyy/MM/dd HH:mm:ss" pattern.
     */
    public int getWarningValueCount(int type, String currentDateString, int warningValue) {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                AFM_DB_TABLE_NAME,
                new String[]{
                        AFM_DB_KEY_ID,
                        AFM_DB_KEY_TYPE,
                        AFM_DB_KEY_DATE,
                        AFM_DB_KEY_VALUE,
                        AFM_DB_KEY_POSITION_LAT,
                        AFM_DB_KEY_POSITION_LNG,
                        AFM_DB_KEY_PICTURE,
                        AFM_DB_KEY_MEMO,
                        AFM_DB_KEY_SINGLE_DATA
                },
                AFM_DB_KEY_TYPE + "=?",
                new String[]{
                        String.valueOf(type)
                }, null, null, AFM_DB_KEY_ID + " DESC", null
        );

        int count = 0;

        try {

            SimpleDateFormat sda = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

            Calendar warningCalendar = Calendar.getInstance();
            warningCalendar.setTime(new Date(System.currentTimeMillis()));

            // start of the day 29 days ago (30-day window including today)
            warningCalendar.add(Calendar.DATE, -29);
            warningCalendar.set(Calendar.HOUR_OF_DAY, 00);
            warningCalendar.set(Calendar.MINUTE, 00);
            warningCalendar.set(Calendar.SECOND, 00);

            Date warningDate = warningCalendar.getTime();
            Date settingDate = sda.parse(new String(currentDateString));

            Log.d("sunLog", "[warning date] before 30 : " + sda.format(warningDate));
            Log.d("sunLog", "[warning date] setting date : " + sda.format(settingDate));

            // Keeps the later bound: a setting date 10 days ago wins over the 29-day boundary,
            // while a setting date 40 days ago is replaced by the boundary.
            if (warningDate.after(settingDate)) {
                settingDate = warningDate;
            }

            if (cursor.moveToFirst()) {

                count = 0;

                do {

                    AFMObject obj = new AFMObject();
                    obj.id = Integer.parseInt(cursor.getString(0));
                    obj.type = Integer.parseInt(cursor.getString(1));
                    obj.date = cursor.getString(2);
                    obj.value = cursor.getString(3);
                    obj.position_lat = cursor.getString(4);
                    obj.position_lng = cursor.getString(5);
                    obj.picture = cursor.getString(6);
                    obj.memo = cursor.getString(7);
                    obj.single_test = Integer.parseInt(cursor.getString(8)) == 1;

                    // In a do-while, continue jumps to the moveToNext condition, so skipped
                    // single-test rows still advance the cursor and are neither counted nor used
                    // to end the scan.
                    if (obj.single_test)
                        continue;

                    Date dbDate = sda.parse(obj.date);
                    // Rows are visited from the highest id down, so the first row dated before the
                    // bound ends the scan; this relies on ids growing together with dates.
                    if (settingDate.after(dbDate))
                        break;

                    Log.e("sunLog", "[warning date] check warning data : " + sda.format(dbDate));

                    // With warningValue 50 and values 40, 60 and 50 inside the window, count ends
                    // at 2. A value that is not an integer throws NumberFormatException, which is
                    // not caught here, though the finally block still closes the cursor and
                    // database.
                    if (Integer.valueOf(obj.value) >= warningValue) {
                        count++;
                    }

                } while (cursor.moveToNext());
            }

        } catch (ParseException e) {
            // An unparsable date stops the scan, and the method returns whatever was counted
            // before that row.
            e.printStackTrace();
        } finally {
            cursor.close();
            db.close();
        }

        return count;
    }

    /**
     * Returns every row of every type, in SQLite's own order, since no selection or ORDER BY is
     * given.
     */
    public List<AFMObject> getDataList() {

        List<AFMObject> objList = new ArrayList<AFMObject>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                AFM_DB_TABLE_NAME,
                new String[]{
                        AFM_DB_KEY_ID,
                        AFM_DB_KEY_TYPE,
                        AFM_DB_KEY_DATE,
                        AFM_DB_KEY_VALUE,
                        AFM_DB_KEY_POSITION_LAT,
                        AFM_DB_KEY_POSITION_LNG,
                        AFM_DB_KEY_PICTURE,
                        AFM_DB_KEY_MEMO,
                        AFM_DB_KEY_SINGLE_DATA
                }, null, null, null, null, null, null
        );

        if (cursor.moveToFirst()) {
            do {
                AFMObject obj = new AFMObject();
                obj.id = Integer.parseInt(cursor.getString(0));
                obj.type = Integer.parseInt(cursor.getString(1));
                obj.date = cursor.getString(2);
                obj.value = cursor.getString(3);
                obj.position_lat = cursor.getString(4);
                obj.position_lng = cursor.getString(5);
                obj.picture = cursor.getString(6);
                obj.memo = cursor.getString(7);
                obj.single_test = Integer.parseInt(cursor.getString(8)) == 1;

                objList.add(obj);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return objList;
    }

    /**
     * Returns rows of this type dated fewer than `during` whole days before the given day, listed
     * oldest first. It scans from the highest id and stops at the first row outside that range.
     */
    public List<AFMObject> getDataListInDuring(int type, int year, int month, int day, int during) {
        List<AFMObject> objList = new ArrayList<AFMObject>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                AFM_DB_TABLE_NAME,
                new String[]{
                        AFM_DB_KEY_ID,
                        AFM_DB_KEY_TYPE,
                        AFM_DB_KEY_DATE,
                        AFM_DB_KEY_VALUE,
                        AFM_DB_KEY_POSITION_LAT,
                        AFM_DB_KEY_POSITION_LNG,
                        AFM_DB_KEY_PICTURE,
                        AFM_DB_KEY_MEMO,
                        AFM_DB_KEY_SINGLE_DATA
                },
                AFM_DB_KEY_TYPE + "=?",
                new String[]{
                        String.valueOf(type)
                }, null, null, AFM_DB_KEY_ID + " DESC", null
        );

        if (cursor.moveToFirst()) {
            do {
                AFMObject obj = new AFMObject();
                obj.id = Integer.parseInt(cursor.getString(0));
                obj.type = Integer.parseInt(cursor.getString(1));
                obj.date = cursor.getString(2);
                obj.value = cursor.getString(3);
                obj.position_lat = cursor.getString(4);
                obj.position_lng = cursor.getString(5);
                obj.picture = cursor.getString(6);
                obj.memo = cursor.getString(7);
                obj.single_test = Integer.parseInt(cursor.getString(8)) == 1;

                String dates[] = obj.date.split(" ");
                String ymd[] = dates[0].split("/");

                Calendar dbCalendarWithHour = Calendar.getInstance();
                // Only the date part before the space is used, split on "/". The stored month goes
                // into the same Calendar field as the caller's month, so the `month` argument must
                // use the numbering found in the date text. Both calendars keep the current time
                // of day from getInstance, so their difference is close to whole days.
                dbCalendarWithHour.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));

                Calendar settingCalendar = Calendar.getInstance();
                settingCalendar.set(year, month, day);

                long diff = settingCalendar.getTimeInMillis() - dbCalendarWithHour.getTimeInMillis();
                // Integer division truncates toward zero, so 6.9 days counts as 6. A row dated
                // after the given day gives a negative count and is kept.
                long days = diff / 1000 / 86400;

                // With `during` at 7, a row 6 days back is kept and a row 7 days back ends the
                // scan, so the range covers 7 calendar days including the given day.
                if (days > (during - 1))
                    break;

                // Inserting at index 0 reverses the descending scan, so the list runs from oldest
                // to newest.
                objList.add(0, obj);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return objList;

    }

}

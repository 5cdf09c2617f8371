/*
 * Local SQLite store for a fingerprint attendance app, holding users with fingerprint templates,
 * attendance punches, one settings row, and branch and reason lookup lists. The sync methods write
 * server JSON arrays in one transaction each. The list getters read rows back as SpinnerData, User
 * or Attendance objects. Attendance rows are saved with a caller-chosen upload_stat;
 * getAllAttendance picks rows by that status and updateAllUploadStatToUploaded sets the sent ones
 * to "1". Settings exist only after createSettings writes the row with sl 1, and any schema
 * version change drops and recreates all five tables.
 */
package com.tordaria.bioattendance_msftab.utilhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.tordaria.bioattendance_msftab.pojo.Attendance;
import com.tordaria.bioattendance_msftab.pojo.SpinnerData;
import com.tordaria.bioattendance_msftab.pojo.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBController extends SQLiteOpenHelper {

    /**
     * Fixed when the instance is created, so a long-lived DBController keeps the day it was built;
     * the month part uses the default locale's abbreviation.
     */
    String date = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date());
    String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

    public DBController(Context context) {
        // Opening with version 4 over an older file runs onUpgrade, while a fresh install runs
        // onCreate.
        super(context, "bio_attendance.db", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here fixes the cursor indexes the user readers use: user_id 0,
        // user_name 1, finger_data 2.
        String createUserTable = "CREATE TABLE IF NOT EXISTS user_db ( " +
                "user_id        TEXT PRIMARY KEY UNIQUE, " +
                "user_name      TEXT, " +
                "finger_data    TEXT, " +
                "stat           TEXT, " +
                "ext1           TEXT, " +
                "ext2           TEXT, " +
                "ext3           TEXT)";
        // sl is a plain DOUBLE with no key; the code treats the row with sl 1 as the only settings
        // row.
        String createSettingsTable = "CREATE TABLE IF NOT EXISTS settings ( " +
                "sl             DOUBLE, " +
                "pass           TEXT, " +
                "masterpass     TEXT, " +
                "branch_code    TEXT, " +
                "branch_name    TEXT, " +
                "ext1           TEXT, " +
                "ext2           TEXT, " +
                "ext3           TEXT)";
        // Readers map columns 0 to 7 (sl through stat) by position, so a new column must go after
        // stat or the index-based getters shift.
        String createAttendanceTable = "CREATE TABLE IF NOT EXISTS attendance ( " +
                "sl             INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                "user_id        TEXT, " +
                "date           TEXT, " +
                "time           TEXT, " +
                "in_out_stat    TEXT, " +
                "reason         TEXT, " +
                "upload_stat    TEXT, " +
                "stat           TEXT, " +
                "ext1           TEXT, " +
                "ext2           TEXT, " +
                "ext3           TEXT)";
        // sl is TEXT and holds the server's b_sl value; it is the key INSERT OR REPLACE matches on
        // in sync_Branch.
        String createBranchTable = "CREATE TABLE IF NOT EXISTS branch ( " +
                "sl             TEXT PRIMARY KEY UNIQUE, " +
                "branch         TEXT, " +
                "stat           TEXT, " +
                "ext1           TEXT, " +
                "ext2           TEXT, " +
                "ext3           TEXT)";
        String createReasonTable = "CREATE TABLE IF NOT EXISTS reason ( " +
                "sl             TEXT PRIMARY KEY UNIQUE, " +
                "reason         TEXT, " +
                "stat           TEXT, " +
                "ext1           TEXT, " +
                "ext2           TEXT, " +
                "ext3           TEXT)";
        db.execSQL(createUserTable);
        db.execSQL(createSettingsTable);
        db.execSQL(createAttendanceTable);
        db.execSQL(createBranchTable);
        db.execSQL(createReasonTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops every table, including attendance rows still at upload_stat "0", then rebuilds the
        // empty schema.
        db.execSQL("DROP TABLE IF EXISTS user_db");
        db.execSQL("DROP TABLE IF EXISTS settings");
        db.execSQL("DROP TABLE IF EXISTS attendance");
        db.execSQL("DROP TABLE IF EXISTS branch");
        db.execSQL("DROP TABLE IF EXISTS reason");
        onCreate(db);
    }

    // SYNC REASON LIST
    public void sync_Reason(JSONArray responseArray) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Compiled once and rebound for each row. INSERT OR REPLACE keys on sl, so a resent
            // reason overwrites its text, and reasons missing from a later sync stay in the table.
            SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO reason(sl,reason,stat) VALUES(?,?,?)");
            // One transaction covers the whole array, so all rows commit together; an empty array
            // commits nothing.
            db.beginTransaction();
            try {
                for (int i = 0; i < responseArray.length(); i++) {
                    JSONObject object = responseArray.getJSONObject(i);
                    stmt.clearBindings();
                    // A missing "sl" or "reason" key throws JSONException, which rolls back the
                    // whole batch.
                    stmt.bindString(1, object.getString("sl"));
                    stmt.bindString(2, object.getString("reason"));
                    stmt.bindString(3, "0");
                    stmt.execute();
                }
                db.setTransactionSuccessful();
            } finally {
                // If setTransactionSuccessful has not run, this rolls back; an SQLException from
                // execute still reaches the caller after the rollback.
                db.endTransaction();
            }
        } catch (JSONException e) {
            // Parse failures are only logged, so the caller gets no signal that the sync was
            // rolled back.
            e.printStackTrace();
        }
    }

    /**
     * Unlike the branch and user lists, this adds no "Select" placeholder, so index 0 is the first
     * stored reason.
     */
    public ArrayList<SpinnerData> getReasonList(){
        ArrayList<SpinnerData> reasonList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        String get_data = "SELECT * FROM reason";
        Cursor cursor = db.rawQuery(get_data, null);
        if (cursor.moveToFirst()) {
            do {
                SpinnerData spinnerData = new SpinnerData();
                // Index 0 is sl and index 1 is reason, following the CREATE TABLE order.
                spinnerData.setSl(cursor.getString(0));
                spinnerData.setName(cursor.getString(1));
                reasonList.add(spinnerData);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return reasonList;
    }

    // SYNC BRANCH DATA
    public void sync_Branch(JSONArray responseArray) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO branch(sl,branch,stat) VALUES(?,?,?)");
            db.beginTransaction();
            try {
                for (int i = 0; i < responseArray.length(); i++) {
                    JSONObject object = responseArray.getJSONObject(i);
                    stmt.clearBindings();
                    // The server sends the key as b_sl, and it is stored in column sl.
                    stmt.bindString(1, object.getString("b_sl"));
                    stmt.bindString(2, object.getString("branch"));
                    stmt.bindString(3, "0");
                    stmt.execute();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // GET BRANCH LIST
    public ArrayList<SpinnerData> getBranchList() {
        ArrayList<SpinnerData> branchList = new ArrayList<>();
        // The placeholder takes index 0 with an empty sl, so stored branch n sits at list position
        // n+1, and an empty sl means no branch was chosen.
        branchList.add(new SpinnerData("", "Select"));
        SQLiteDatabase db = this.getWritableDatabase();
        String get_data = "SELECT * FROM branch";
        Cursor cursor = db.rawQuery(get_data, null);
        if (cursor.moveToFirst()) {
            do {
                SpinnerData spinnerData = new SpinnerData();
                spinnerData.setSl(cursor.getString(0));
                spinnerData.setName(cursor.getString(1));
                branchList.add(spinnerData);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return branchList;
    }

    // ATTENDANCE
    public void saveAttendance(String user_id, String date, String time, String in_out_status, String reason, String upload_stat, String status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_id", user_id);
        values.put("date", date);
        values.put("time", time);
        values.put("in_out_stat", in_out_status);
        values.put("reason", reason);
        values.put("upload_stat", upload_stat);
        values.put("stat", status);
        // sl is filled by AUTOINCREMENT; a failed insert returns -1, which is ignored here.
        db.insert("attendance", null, values);
        db.close();
    }

    // CHECK IF USER HAS ALREADY SUBMITTED HIS ATTENDANCE FOR THE DATE OR NOT
    public boolean checkAttendanceForDate(String user_id, String date) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches any row for that user and date whatever its in_out_stat, so a single check-in
        // already makes this true.
        Cursor c = db.rawQuery("Select * from attendance where user_id=? and date=?", new String[]{user_id, date});
        if (c.getCount() == 0) {
            c.close();
            db.close();
            return false;
        } else {
            c.close();
            db.close();
            return true;
        }
    }

    // CHECK IF USER HAS CHECKED OUT
    public boolean checkAlreadyCheckedOut(String user_id, String date) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only rows with in_out_stat "2" count; date is compared as text, so it must be in the
        // same form saveAttendance stored.
        Cursor c = db.rawQuery("Select * from attendance where user_id=? and date=? and in_out_stat='2'", new String[]{user_id, date});
        if (c.getCount() == 0) {
            c.close();
            db.close();
            return false;
        } else {
            c.close();
            db.close();
            return true;
        }
    }

    // GET ALL ATTENDANCES with the given upload_stat
    public ArrayList<Attendance> getAllAttendance(String upload_stat) {
        ArrayList<Attendance> attendances = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        String get_data = "SELECT * FROM attendance WHERE upload_stat=?";
        // upload_stat is compared as text, so pending rows are found with "0", the same value
        // isNewAttendanceFound counts.
        Cursor cursor = db.rawQuery(get_data, new String[]{upload_stat});
        if (cursor.moveToFirst()) {
            do {
                Attendance attendance = new Attendance();
                // The INTEGER sl is read as a string, and updateAllUploadStatToUploaded later
                // matches on that string.
                attendance.setSl(cursor.getString(0));
                attendance.setUser_id(cursor.getString(1));
                attendance.setDate(cursor.getString(2));
                attendance.setTime(cursor.getString(3));
                attendance.setIn_out_stat(cursor.getString(4));
                attendance.setReason(cursor.getString(5));
                attendance.setUpload_stat(cursor.getString(6));
                attendance.setStat(cursor.getString(7));
                attendances.add(attendance);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return attendances;
    }

    // UPDATE the given records set upload stat 1, means these records have been uploaded
    public void updateAllUploadStatToUploaded(ArrayList<Attendance> uploaded) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // One values object serves every row; only the where argument changes.
        cv.put("upload_stat", "1");
        // Only the rows that were sent are marked; rows saved since then stay pending.
        for (Attendance a : uploaded) {
            // Each update runs on its own with no transaction, so a failure partway leaves earlier
            // rows marked and later ones pending. An empty list only closes the database.
            db.update("attendance", cv, "sl=?", new String[]{a.getSl()});
        }
        db.close();
    }

    // CHECK IF ANY NEW ATTENDANCE FOUND
    public boolean isNewAttendanceFound() {
        SQLiteDatabase db = this.getWritableDatabase();
        // count(*) always yields exactly one row, so moveToFirst needs no check here.
        Cursor cursor = db.rawQuery("SELECT count(*) FROM attendance WHERE upload_stat='0'", null);
        cursor.moveToFirst();
        int c = cursor.getInt(0);
        cursor.close();
        return c > 0;
    }

    // CHECK IF IT IS INSIDE OR OUTSIDE OF LOCATION
    public boolean isOutsideOfLocation(String user_id, String date) {
        int row_count;
        boolean resp;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM attendance WHERE user_id=? AND date=?", new String[]{user_id, date});
        // The parity of the day's rows decides the answer: 0 rows gives true, 1 (a check-in) gives
        // false, 2 gives true, and 3 gives false.
        row_count = cursor.getCount();
        cursor.close();
        if (row_count == 0){
            resp = true;
        }
        else resp = (row_count % 2 == 0);
        return resp;
    }

    // USER DATA

    // SYNC USER DATA
    public void sync_user_data(JSONArray responseArray) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // INSERT OR REPLACE on the user_id key replaces the whole row, so ext1 to ext3 become
            // null and the server template overwrites any finger_data stored here.
            SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO user_db(user_id,user_name,finger_data,stat) VALUES(?,?,?,?)");
            db.beginTransaction();
            try {
                for (int i = 0; i < responseArray.length(); i++) {
                    JSONObject object = responseArray.getJSONObject(i);
                    stmt.clearBindings();
                    // A missing key throws JSONException, which rolls back the whole batch.
                    stmt.bindString(1, object.getString("eid"));
                    stmt.bindString(2, object.getString("nm"));
                    stmt.bindString(3, object.getString("template"));
                    stmt.bindString(4, "0");
                    stmt.execute();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // GET LIST OF ALL USERS, whose finger template is not available so far
    public ArrayList<SpinnerData> getBlankUsers() {
        ArrayList<SpinnerData> users = new ArrayList<>();
        users.add(new SpinnerData("", "Select"));
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches only the empty string. A null finger_data fails both this filter and the != ''
        // filter, so such users appear in neither list.
        String get_data = "SELECT * FROM user_db WHERE finger_data=''";
        Cursor cursor = db.rawQuery(get_data, null);
        if (cursor.moveToFirst()) {
            do {
                SpinnerData spinnerData = new SpinnerData();
                spinnerData.setSl(cursor.getString(0));
                // The label is the id followed by the name in parentheses, for example id E1 with
                // name A gives "E1 (A)", while sl keeps the bare id.
                spinnerData.setName(cursor.getString(0) + " (" + cursor.getString(1) + ")");
                users.add(spinnerData);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return users;
    }

    // GET LIST OF ALL USERS, whose finger template is found
    public ArrayList<SpinnerData> getSubmittedUsers() {
        ArrayList<SpinnerData> users = new ArrayList<>();
        users.add(new SpinnerData("", "Select"));
        SQLiteDatabase db = this.getWritableDatabase();
        String get_data = "SELECT * FROM user_db WHERE finger_data!=''";
        Cursor cursor = db.rawQuery(get_data, null);
        if (cursor.moveToFirst()) {
            do {
                SpinnerData spinnerData = new SpinnerData();
                spinnerData.setSl(cursor.getString(0));
                spinnerData.setName(cursor.getString(0) + " (" + cursor.getString(1) + ")");
                users.add(spinnerData);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return users;
    }

    // get all users for finger verification loop
    public ArrayList<User> getAllUsersForVerification() {
        ArrayList<User> allUsers = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        // Uses the same filter as getSubmittedUsers but also returns the template, so a scanned
        // finger can be compared against each user.
        String get_data = "SELECT * FROM user_db WHERE finger_data!=''";
        Cursor cursor = db.rawQuery(get_data, null);
        if (cursor.moveToFirst()) {
            do {
                User user = new User();
                // Indexes 0 to 2 follow user_id, user_name and finger_data.
                user.setUser_id(cursor.getString(0));
                user.setUser_name(cursor.getString(1));
                user.setUser_template(cursor.getString(2));
                allUsers.add(user);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return allUsers;
    }

    public void addOrUpdateUser(String user_id, String finger_data, String status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("finger_data", finger_data);
        values.put("stat", status);
        // Only changes an existing row. With no matching user_id nothing happens, and rows enter
        // user_db only through sync_user_data.
        db.update("user_db", values, "user_id=?", new String[]{user_id});
        db.close();
    }

    // Check is User Exists
    public boolean isUserExists(String user_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery("Select user_id from user_db where user_id=?", new String[]{user_id});
        if (c.getCount() == 0) {
            c.close();
            db.close();
            return false;
        } else {
            c.close();
            db.close();
            return true;
        }
    }

    public void delUser() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Clears users only; attendance rows for those ids remain.
        db.execSQL("delete from user_db");
        db.close();
    }

    // get user finger data
    public String getUserFingerData(String user_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery("Select finger_data from user_db where user_id=?", new String[]{user_id});
        // Returns the stored string as is, which is empty for users not yet enrolled; null comes
        // back only when no row has that id.
        if (c.moveToFirst()) {
            String value = c.getString(0);
            c.close();
            return value;
        } else {
            c.close();
            db.close();
            return null;
        }
    }

    // APP SETTINGS
    public boolean isSettingsExists() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Looks for the row createSettings writes; the result decides whether createSettings may
        // run.
        Cursor c = db.rawQuery("Select sl from settings where sl='1'", null);
        if (c.getCount() == 0) {
            c.close();
            db.close();
            return false;
        } else {
            c.close();
            db.close();
            return true;
        }
    }

    /**
     * Call only when isSettingsExists is false. sl has no key, so a second call adds another row
     * with sl 1.
     */
    public void createSettings(String password, String m_pass) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sl", 1);
        values.put("pass", password);
        values.put("masterpass", m_pass);
        // Branch fields start as empty strings, so getBranchCode returns "" both before a branch
        // is chosen and when no settings row exists.
        values.put("branch_code", "");
        values.put("branch_name", "");
        db.insert("settings", null, values);
        db.close();
    }

    public void updatePassword(String password) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("pass", password);
        // The where clause sl=1 targets the single settings row; before createSettings it updates
        // nothing.
        db.update("settings", values, "sl=1", null);
        db.close();
    }

    public void updateBranch(String branch_code, String branch_name) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("branch_code", branch_code);
        values.put("branch_name", branch_name);
        db.update("settings", values, "sl=1", null);
        db.close();
    }

    public String getBranchCode() {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery("Select branch_code from settings where sl=1", null);
        if (c.moveToFirst()) {
            String value = c.getString(0);
            c.close();
            return value;
        } else {
            c.close();
            db.close();
            return "";
        }
    }

    public String getBranchName() {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery("Select branch_name from settings where sl=1", null);
        if (c.moveToFirst()) {
            String value = c.getString(0);
            c.close();
            return value;
        } else {
            c.close();
            db.close();
            return "";
        }
    }

    /**
     * Empties all five tables but keeps the schema and version, so onCreate does not rerun; an
     * SQLException from any delete skips the ones after it.
     */
    public void resetApp() throws SQLException {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from user_db");
        db.execSQL("delete from settings");
        db.execSQL("delete from attendance");
        db.execSQL("delete from branch");
        db.execSQL("delete from reason");
        db.close();
    }

    public String getPass() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns null rather than "" when no settings row exists, unlike the branch getters.
        Cursor c = db.rawQuery("Select pass from settings where sl=1", null);
        if (c.moveToFirst()) {
            String value = c.getString(0);
            c.close();
            return value;
        } else {
            c.close();
            db.close();
            return null;
        }
    }

    public String getMasterPass() {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery("Select masterpass from settings where sl=1", null);
        if (c.moveToFirst()) {
            String value = c.getString(0);
            c.close();
            return value;
        } else {
            c.close();
            db.close();
            return null;
        }
    }
}

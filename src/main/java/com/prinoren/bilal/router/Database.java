/*
 * Stores router, per-app and ping-host data in one SQLite file and answers the traffic queries
 * built on that data. Routers are keyed by MAC in routerinfo and have one dailystats row per MAC
 * and day. Apps are keyed by UID in applications and have one appstats row per UID and day. Every
 * day-based method formats its Date as yyyy-MM-dd text, so writes and reads must produce the same
 * day string for rows to match, and range queries rely on how that text sorts. onCreate builds the
 * schema and seeds three ping hosts, and onUpgrade either rebuilds or patches files written by
 * older versions.
 */
package com.prinoren.bilal.router;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The suppressed lint concerns SimpleDateFormat built without an explicit locale; every formatter
 * here uses the device's default locale and time zone, so the stored day follows local time.
 */
@SuppressLint("SimpleDateFormat")
public class Database extends SQLiteOpenHelper {

    /**
     * File name of the database; a different name would open a new empty file rather than upgrade
     * the existing one.
     */
    private static final String DATABASE_NAME = "Assignment.db";
    /**
     * Routers keyed by MAC: SSID, CURRENT holding the downloaded count, CURRENT1 holding the
     * uploaded count, the router type, and the ADDINTOTAL flag that getstats(from, to) filters on.
     */
    private static final String ROUTER_INFO = "routerinfo";
    /**
     * The UNIQUE(MAC, CURRDATE) ON CONFLICT REPLACE clause means a second write for the same MAC
     * and day overwrites the first instead of adding to it.
     */
    private static final String DAILY_STATS = "dailystats";

    /**
     * Per-app running totals keyed by UID; CURRENT is read back as downloaded and CURRENT1 as
     * uploaded.
     */
    private static final String APPLICATIONS = "applications";
    /**
     * Per-app daily rows with the same replace-on-conflict rule per UID and day as dailystats.
     */
    private static final String APP_STATS = "appstats";

    private static final String PING_INFO = "pinginfo";

    private static final String ROUTER_PAGES = "routerpage";

    private static final String ROUTER_DEVICES = "routerdevices";

    /**
     * Version 6 is compared with the version stored in the file; a lower stored version runs
     * onUpgrade, and raising this number is what triggers new migration steps.
     */
    Database(Context context) {
        super(context, DATABASE_NAME, null, 6);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters because every reader uses cursor positions: here MAC=0, SSID=1,
        // CURRENT=2, CURRENT1=3, ROUTERTYPE=4, ADDINTOTAL=5, and in both stats tables STATSUP=1,
        // STATSDOWN=2, CURRDATE=3.
        db.execSQL("create table if not exists routerinfo(MAC TEXT PRIMARY KEY, SSID TEXT, CURRENT INTEGER, CURRENT1 INTEGER, ROUTERTYPE INTEGER, ADDINTOTAL INTEGER)");
        db.execSQL("create table if not exists dailystats(MAC TEXT, STATSUP INTEGER, STATSDOWN INTEGER, CURRDATE DATE, FOREIGN KEY (MAC) REFERENCES routerinfo (MAC), UNIQUE (MAC, CURRDATE) ON CONFLICT REPLACE)");

        // A repeated UID replaces the whole row, so the stored counters are the last ones written,
        // not a sum.
        db.execSQL("create table if not exists applications(UID INTEGER PRIMARY KEY ON CONFLICT REPLACE, CURRENT INTEGER, CURRENT1 INTEGER)");
        db.execSQL("create table if not exists appstats(UID INTEGER, STATSUP INTEGER, STATSDOWN INTEGER, CURRDATE DATE, FOREIGN KEY (UID) REFERENCES applications (UID), UNIQUE (UID, CURRDATE) ON CONFLICT REPLACE)");

        db.execSQL("create table if not exists pinginfo(HOSTNAME TEXT PRIMARY KEY ON CONFLICT IGNORE)");

        db.execSQL("create table if not exists routerpage(HOSTLINK TEXT PRIMARY KEY ON CONFLICT IGNORE)");

        db.execSQL("create table if not exists routerdevices(ID TEXT PRIMARY KEY ON CONFLICT IGNORE, NAME TEXT, DOWNINDEX INTEGER, UPINDEX INTEGER)");
        // Seeding here covers a new file only; files that already exist receive the same hosts in
        // onUpgrade.
        defaulthosts(db, "www.Google.com");
        defaulthosts(db, "www.Facebook.com");
        defaulthosts(db, "www.Youtube.com");

    }

    public ArrayList<String> getrouterhosts() {
        ArrayList<String> hosts = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "select * from routerpage";

        Cursor cursor = db.rawQuery(selectQuery, null);

        // The first row is read after moveToFirst and the remaining rows in the loop; an empty
        // table skips both and returns an empty list.
        if (cursor.moveToFirst()) {
            hosts.add(cursor.getString(0));
            while (cursor.moveToNext()) {
                hosts.add(cursor.getString(0));
            }
        }
        cursor.close();

        return hosts;
    }

    public ArrayList<RouterDevices> getrouterdevices() {
        ArrayList<RouterDevices> devices = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "select * from routerdevices";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            // Fields are taken by position as ID, NAME, DOWNINDEX and UPINDEX.
            devices.add(new RouterDevices(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3)));
            while (cursor.moveToNext()) {
                devices.add(new RouterDevices(cursor.getString(0), cursor.getString(1), cursor.getInt(2),cursor.getInt(3)));
            }
        }
        cursor.close();

        return devices;
    }

    public void insertrouterhost(String input) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("HOSTLINK", input);
        // A duplicate link leaves the single existing row in place and raises no error.
        db.insertWithOnConflict(ROUTER_PAGES, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void insertrouterdevice(RouterDevices rD) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("ID", rD.getID());
        cv.put("NAME", rD.getName());
        cv.put("DOWNINDEX", rD.getDownindex());
        cv.put("UPINDEX", rD.getUpindex());
        // An existing ID keeps its old name and indexes; to change them the device has to be
        // removed first.
        db.insertWithOnConflict(ROUTER_DEVICES, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * One id value is used as the device ID and as the router MAC, so removing a device also wipes
     * that router's whole daily history and its routerinfo row.
     */
    public void removerouterdevice(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(ROUTER_DEVICES, "ID=?", new String[]{id});
        // Daily rows are deleted before the routerinfo row they reference.
        db.delete(DAILY_STATS, "MAC=?", new String[]{id});
        db.delete(ROUTER_INFO, "MAC=?", new String[]{id});
    }

    /**
     * Takes the handle passed to onCreate or onUpgrade, because calling getWritableDatabase while
     * the helper is still opening the database fails as a recursive call.
     */
    private void defaulthosts(SQLiteDatabase db, String input) {
        ContentValues cv = new ContentValues();
        cv.put("HOSTNAME", input);
        db.insertWithOnConflict(PING_INFO, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Same insert as defaulthosts, but on a handle of its own; a host already present is ignored.
     */
    public void insertpinghost(String input) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("HOSTNAME", input);
        db.insertWithOnConflict(PING_INFO, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public ArrayList<PingInfo> getpinginfo() {
        ArrayList<PingInfo> hosts = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "select * from " + PING_INFO;

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            hosts.add(new PingInfo(cursor.getString(0)));
            while (cursor.moveToNext()) {
                hosts.add(new PingInfo(cursor.getString(0)));
            }
        }
        cursor.close();

        return hosts;
    }

    public void removepinghost(String input) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(PING_INFO, "HOSTNAME=?", new String[]{input});
    }

    @SuppressLint("SimpleDateFormat")
    public void insertStats(DailyStats ds) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("MAC", ds.getMAC());
            cv.put("STATSDOWN", ds.getStatsDown());
            cv.put("STATSUP", ds.getStatsUp());
            SimpleDateFormat outputDate = new SimpleDateFormat("yyyy-MM-dd");
            cv.put("CURRDATE", outputDate.format(ds.getDate()));
            db.insertWithOnConflict(DAILY_STATS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {

        }
    }

    /**
     * Returns null when no row exists for this MAC and day, when the stored day fails to parse, or
     * when anything else throws.
     */
    public DailyStats getstats(String MAC, Date date) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            SimpleDateFormat outputDate = new SimpleDateFormat("yyyy-MM-dd");
            String day = outputDate.format(date);
            String selectQuery = "select * from " + DAILY_STATS + " Where MAC=? and CURRDATE=?";
            Cursor cursor = db.rawQuery(selectQuery, new String[]{MAC, day});
            if (cursor.moveToFirst()) {
                // The stored day text is parsed again, so the returned Date is midnight of that
                // day in local time, not the time the caller passed in.
                String dateString = cursor.getString(3);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                Date mDate;
                try {
                    mDate = format.parse(dateString);
                } catch (ParseException e) {
                    cursor.close();
                    return null;
                }

                // Arguments are positional: column 1 (STATSUP) is passed before column 2
                // (STATSDOWN).
                DailyStats ds = new DailyStats(cursor.getString(0), cursor.getLong(1), cursor.getLong(2), mDate);
                cursor.close();
                return ds;
            }
            cursor.close();
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Replaces the running totals for this UID as a whole, through both the REPLACE flag and the
     * table's own conflict clause.
     */
    void insertapplication(int UID, long CURRENT, long CURRENT1) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("UID", UID);
        cv.put("CURRENT", CURRENT);
        cv.put("CURRENT1", CURRENT1);
        db.insertWithOnConflict(APPLICATIONS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Reads CURRENT (column 1) of the app's totals row, or 0 when the UID has no row.
     */
    Long getapplicationdownloaded(int UID) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "select * from " + APPLICATIONS + " Where UID=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(UID)});
        if (cursor.moveToFirst()) {
            Long down = cursor.getLong(1);
            cursor.close();
            return down;
        }
        cursor.close();
        return (long) 0;
    }

    /**
     * Sums STATSDOWN over the inclusive day range. Text comparison works because zero-padded
     * yyyy-MM-dd sorts in calendar order: month 09 sorts below month 10 since '0' < '1'. Returns 0
     * when no rows match.
     */
    Long getapplicationdownloaded(int UID, Date from, Date to) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "select * from " + APP_STATS + " Where UID=? and CURRDATE >=? and CURRDATE <=?";
        SimpleDateFormat outputDate = new SimpleDateFormat("yyyy-MM-dd");
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(UID), outputDate.format(from), outputDate.format(to)});
        Long sumdown = (long) 0;
        if (cursor.moveToFirst()) {
            sumdown += cursor.getLong(2);
            while (cursor.moveToNext()) {
                sumdown += cursor.getLong(2);
            }
            cursor.close();
            return sumdown;
        }
        cursor.close();
        return (long) 0;
    }

    /**
     * Same inclusive range as the download version, summing STATSUP in column 1 instead.
     */
    Long getapplicationuploaded(int UID, Date from, Date to) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "select * from " + APP_STATS + " Where UID=? and CURRDATE >=? and CURRDATE <=?";
        SimpleDateFormat outputDate = new SimpleDateFormat("yyyy-MM-dd");
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(UID), outputDate.format(from), outputDate.format(to)});
        Long sumup = (long) 0;
        if (cursor.moveToFirst()) {
            sumup += cursor.getLong(1);
            while (cursor.moveToNext()) {
                sumup += cursor.getLong(1);
            }
            cursor.close();
            return sumup;
        }
        cursor.close();
        return (long) 0;

    }

    /**
     * The UNIQUE(UID, CURRDATE) rule lets at most one row match, so the loop adds at most one
     * value and the result equals applicationstatsdownloaded for the same day.
     */
    Long getapplicationdownloaded(int UID, Date date) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "select * from " + APP_STATS + " Where UID=? and CURRDATE = ? ";
        SimpleDateFormat outputDate = new SimpleDateFormat("yyyy-MM-dd");
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(UID), outputDate.format(date)});
        Long sumdown = (long) 0;
        if (cursor.moveToFirst()) {
            sumdown += cursor.getLong(2);
            while (cursor.moveToNext()) {
                sumdown += cursor.getLong(2);
            }
            cursor.close();
            return sumdown;
        }
        cursor.close();
        return (long) 0;
    }

    /**
     * Upload counterpart of the single-day sum; at most one row contributes.
     */
    Long getapplicationuploaded(int UID, Date date) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "select * from " + APP_STATS + " Where UID=? and CURRDATE = ?";
        SimpleDateFormat outputDate = new SimpleDateFormat("yyyy-MM-dd");
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(UID), outputDate.format(date)});
        Long sumup = (long) 0;
        if (cursor.moveToFirst()) {
            sumup += cursor.getLong(1);
            while (cursor.moveToNext()) {
                sumup += cursor.getLong(1);
            }
            cursor.close();
            return sumup;
        }
        cursor.close();
        return (long) 0;
    }

    /**
     * Reads CURRENT1 (column 2) of the app's totals row, or 0 when the UID has no row.
     */
    Long getapplicationuploaded(int UID) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "select * from " + APPLICATIONS + " Where UID=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(UID)});
        if (cursor.moveToFirst()) {
            Long up = cursor.getLong(2);
            cursor.close();
            return up;
        }
        cursor.close();
        return (long) 0;
    }

    /**
     * Reads STATSDOWN of the single row for this UID and day, or 0 when there is none.
     */
    Long applicationstatsdownloaded(int UID, Date date) {
        SQLiteDatabase db = this.getReadableDatabase();

        SimpleDateFormat outputDate = new SimpleDateFormat("yyyy-MM-dd");
        String day = outputDate.format(date);

        String selectQuery = "select * from " + APP_STATS + " Where UID=? and CURRDATE=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(UID), day});
        if (cursor.moveToFirst()) {
            Long down = cursor.getLong(2);
            cursor.close();
            return down;
        }
        cursor.close();
        return (long) 0;
    }

    /**
     * Reads STATSUP of the single row for this UID and day, or 0 when there is none.
     */
    Long applicationstatsuploaded(int UID, Date date) {
        SQLiteDatabase db = this.getReadableDatabase();

        SimpleDateFormat outputDate = new SimpleDateFormat("yyyy-MM-dd");
        String day = outputDate.format(date);

        String selectQuery = "select * from " + APP_STATS + " Where UID=? and CURRDATE=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(UID), day});
        if (cursor.moveToFirst()) {
            Long up = cursor.getLong(1);
            cursor.close();
            return up;
        }
        cursor.close();
        return (long) 0;
    }

    @SuppressLint("SimpleDateFormat")
    void insertapplicationstats(int UID, long statsDown, long statsUp, Date date) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("UID", UID);
        cv.put("STATSUP", statsUp);
        cv.put("STATSDOWN", statsDown);
        SimpleDateFormat outputDate = new SimpleDateFormat("yyyy-MM-dd");
        cv.put("CURRDATE", outputDate.format(date));
        db.insertWithOnConflict(APP_STATS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Plain insert: a MAC that already exists breaks the primary key, SQLiteDatabase.insert
     * reports that by returning -1 rather than throwing, and the old row stays. ADDINTOTAL is set
     * only here.
     */
    void insertrouterinfo(RouterInfo rI) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("MAC", rI.getMAC());
            cv.put("SSID", rI.getSSID());
            cv.put("CURRENT", rI.getDownloaded());
            cv.put("CURRENT1", rI.getUploaded());
            cv.put("ROUTERTYPE", rI.getType());
            cv.put("ADDINTOTAL", rI.getAddintotal());
            db.insert(ROUTER_INFO, null, cv);
        } catch (Exception e) {

        }
    }

    /**
     * Changes the counters and type of an existing MAC only; an unknown MAC adds no row, and SSID
     * and ADDINTOTAL stay as they were.
     */
    void updateRouterInfo(RouterInfo rI) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("CURRENT", rI.getDownloaded());
            cv.put("CURRENT1", rI.getUploaded());
            cv.put("ROUTERTYPE", rI.getType());
            db.update(ROUTER_INFO, cv, "MAC=?", new String[]{rI.getMAC()});
        } catch (Exception e) {

        }
    }

    void updateSSID(String mac, String SSID) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("SSID", SSID);
        db.update(ROUTER_INFO, cv, "MAC=?", new String[]{mac});
    }

    /**
     * Returns null when the MAC is unknown or the query throws; the constructor receives MAC,
     * SSID, the two counters, type and flag in that order.
     */
    RouterInfo getRouterInfo(String MAC) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            String selectQuery = "select * from " + ROUTER_INFO + " Where MAC=?";
            Cursor cursor = db.rawQuery(selectQuery, new String[]{MAC});
            if (cursor.moveToFirst()) {
                RouterInfo ri = new RouterInfo(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3), cursor.getInt(4),
                        cursor.getInt(5));
                cursor.close();
                return ri;
            }
            cursor.close();
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    Long devicedownloadedid(Date d, String MAC) {
        SQLiteDatabase db = this.getReadableDatabase();
        SimpleDateFormat outputDate = new SimpleDateFormat("yyyy-MM-dd");
        String day = outputDate.format(d);
        // An aggregate with no GROUP BY yields one row, so the sum is read from the first row; the
        // daily UNIQUE rule means it covers at most one stored row.
        String selectQuery = "select sum(STATSDOWN) from " + DAILY_STATS + " where CURRDATE =?  and MAC = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{day, MAC});

        if (cursor.moveToFirst()) {
            Long sum = cursor.getLong(0);
            cursor.close();
            return sum;
        } else
            return (long) 0;
    }

    Long deviceuploadedid(Date d, String MAC) {
        SQLiteDatabase db = this.getReadableDatabase();
        SimpleDateFormat outputDate = new SimpleDateFormat("yyyy-MM-dd");
        String day = outputDate.format(d);
        // Upload counterpart of devicedownloadedid, with the same single-row aggregate.
        String selectQuery = "select sum(STATSUP) from " + DAILY_STATS + " where CURRDATE =?  and MAC = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{day, MAC});

        if (cursor.moveToFirst()) {
            Long sum = cursor.getLong(0);
            cursor.close();
            return sum;
        } else
            return (long) 0;
    }

    Long devicedownloaded(Date from, Date to) {
        SQLiteDatabase db = this.getReadableDatabase();
        SimpleDateFormat outputDate = new SimpleDateFormat("yyyy-MM-dd");
        String fromDay = outputDate.format(from);
        String toDay = outputDate.format(to);
        // Sums downloads of every MAC in the inclusive range, with no join to routerinfo, so
        // routers with ADDINTOTAL 0 and MACs without a routerinfo row are counted too.
        String selectQuery = "select sum(STATSDOWN) from " + DAILY_STATS + " where CURRDATE >=? and CURRDATE <=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{fromDay, toDay});

        if (cursor.moveToFirst()) {
            Long sum = cursor.getLong(0);
            cursor.close();
            return sum;
        } else
            return (long) 0;
    }

    Long deviceuploaded(Date from, Date to) {
        SQLiteDatabase db = this.getReadableDatabase();
        SimpleDateFormat outputDate = new SimpleDateFormat("yyyy-MM-dd");
        String fromDay = outputDate.format(from);
        String toDay = outputDate.format(to);
        // Upload counterpart of devicedownloaded, with the same unfiltered scope.
        String selectQuery = "select sum(STATSUP) from " + DAILY_STATS + " where CURRDATE >=? and CURRDATE <=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{fromDay, toDay});

        if (cursor.moveToFirst()) {
            Long sum = cursor.getLong(0);
            cursor.close();
            return sum;
        } else
            return (long) 0;
    }

    /**
     * Returns up to three routers ranked over the date range, or an empty list if anything throws.
     */
    ArrayList<RouterInfo> getstats(Date from, Date to) {
        try {
            ArrayList<RouterInfo> routers = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();

            SimpleDateFormat outputDate = new SimpleDateFormat("yyyy-MM-dd");
            String fromDay = outputDate.format(from);
            String toDay = outputDate.format(to);
            // Top three routers counted in totals, by combined traffic over the date range
            String selectQuery = "select B.SSID, device.*, B.ROUTERTYPE, B.ADDINTOTAL from (select B.MAC as MAC, SUM(B.STATSDOWN) as Downloaded, SUM(B.STATSUP) as Uploaded from routerinfo A inner join " +
                    "dailystats B on A.MAC = B.MAC where B.CURRDATE >=? and B.CURRDATE <=? Group By B.MAC) device inner join routerinfo B on device.MAC = B.MAC where B.ADDINTOTAL = 1 order by device.Downloaded + device.Uploaded desc limit 3";
            // Result columns are 0 SSID, 1 MAC, 2 summed downloads, 3 summed uploads, 4
            // ROUTERTYPE, 5 ADDINTOTAL; the join drops any MAC without a routerinfo row.
            Cursor cursor = db.rawQuery(selectQuery, new String[]{fromDay, toDay});
            if (cursor.moveToFirst()) {
                // MAC and SSID swap places to match the constructor order used in getRouterInfo,
                // and the counters passed here are sums over the range rather than the stored
                // CURRENT values.
                routers.add(new RouterInfo(cursor.getString(1), cursor.getString(0), cursor.getLong(2),
                        cursor.getLong(3), cursor.getInt(4), cursor.getInt(5)));
                while (cursor.moveToNext()) {
                    routers.add(new RouterInfo(cursor.getString(1), cursor.getString(0), cursor.getLong(2),
                            cursor.getLong(3), cursor.getInt(4), cursor.getInt(5)));
                }
            }
            cursor.close();
            return routers;

        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    ArrayList<ApplicationRankingInfo> getappstats(Date from, Date to) {
        ArrayList<ApplicationRankingInfo> apps = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        SimpleDateFormat outputDate = new SimpleDateFormat("yyyy-MM-dd");
        String fromDay = outputDate.format(from);
        String toDay = outputDate.format(to);
        // Ranks UIDs by downloads plus uploads over the inclusive range and keeps three; for
        // example, an app with 10 down and 5 up (15) ranks below one with 3 down and 20 up (23).
        // Because applications is not joined, UIDs without a totals row are ranked too.
        String selectQuery = "Select UID, SUM(STATSDOWN) as Downloaded, SUM(STATSUP) as Uploaded from appstats where CURRDATE >= ? " +
                "and CURRDATE <=? group by UID Order By Downloaded + Uploaded desc Limit 3";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{fromDay, toDay});

        if (cursor.moveToFirst()) {
            apps.add(new ApplicationRankingInfo(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2)));
            while (cursor.moveToNext()) {
                apps.add(new ApplicationRankingInfo(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2)));
            }
        }
        cursor.close();
        return apps;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Files older than version 4 lose all router and app data when these four tables are
        // dropped and rebuilt. pinginfo, routerpage and routerdevices survive, because onCreate
        // creates only missing tables and ignores seed hosts already present.
        if (oldVersion < 4) {
            db.execSQL("Drop Table if Exists " + APP_STATS);
            db.execSQL("Drop Table if Exists " + APPLICATIONS);
            db.execSQL("Drop Table if Exists " + DAILY_STATS);
            db.execSQL("Drop Table if Exists " + ROUTER_INFO);
            onCreate(db);
        } else if (oldVersion < newVersion) {
            // Every statement here is idempotent: the ALTER runs only while the column is missing,
            // and the default hosts are ignored when already present.
            db.execSQL("create table if not exists pinginfo(HOSTNAME TEXT PRIMARY KEY ON CONFLICT IGNORE)");
            defaulthosts(db, "www.Google.com");
            defaulthosts(db, "www.Facebook.com");
            defaulthosts(db, "www.Youtube.com");
            db.execSQL("create table if not exists routerpage(HOSTLINK TEXT PRIMARY KEY ON CONFLICT IGNORE)");
            db.execSQL("create table if not exists routerdevices(ID TEXT PRIMARY KEY ON CONFLICT IGNORE, NAME TEXT, DOWNINDEX INTEGER, UPINDEX INTEGER)");
            // limit 0 returns no rows but still reports the column names, which is all the
            // ADDINTOTAL check needs.
            Cursor cursor = db.rawQuery("select * from " + ROUTER_INFO + " limit 0", null);
            boolean missing = cursor.getColumnIndex("ADDINTOTAL") < 0;
            cursor.close();
            // DEFAULT 1 keeps routers stored before the column existed in the getstats(from, to)
            // ranking, and ALTER appends the column last, so index 5 matches the layout of a new
            // file.
            if (missing)
                db.execSQL("ALTER TABLE " + ROUTER_INFO + " ADD COLUMN ADDINTOTAL INTEGER DEFAULT 1");
        }


    }

}

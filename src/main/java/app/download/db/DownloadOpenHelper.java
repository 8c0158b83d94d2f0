/*
 * Creates and versions the SQLite download store through SQLiteOpenHelper. The helper calls
 * onCreate when the database file is new and onUpgrade when the stored version is lower than
 * DATABASE_VERSION. Two tables result: one row per download, and any number of header rows per
 * download.
 */
package app.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The downloads database: one row per download in "downloads", and the extra request headers of
 * each download in "request_headers".
 */
public class DownloadOpenHelper extends SQLiteOpenHelper {

    static final String DATABASE_NAME = "downloads.db";
    /**
     * Raising this number makes existing installs run onUpgrade, which drops both tables and every
     * stored download.
     */
    static final int DATABASE_VERSION = 1;

    public DownloadOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns left out of an insert take these defaults: status 189, total_bytes -1,
        // visibility and both allow_ flags 1, and the other integer columns 0. Text columns are
        // null unless given. _id grows monotonically because of AUTOINCREMENT.
        db.execSQL("CREATE TABLE downloads ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uri TEXT,"
                + "website TEXT,"
                + "entity TEXT,"
                + "file TEXT,"
                + "download_file TEXT,"
                + "mimetype TEXT,"
                + "visibility INTEGER DEFAULT 1,"
                + "control INTEGER DEFAULT 0,"
                + "status INTEGER DEFAULT 189,"
                + "numfailed INTEGER DEFAULT 0,"
                + "method INTEGER DEFAULT 0,"
                + "lastmod INTEGER DEFAULT 0,"
                + "notificationextras TEXT,"
                + "cookiedata TEXT,"
                + "useragent TEXT,"
                + "referer TEXT,"
                + "total_bytes INTEGER DEFAULT -1,"
                + "current_bytes INTEGER DEFAULT 0,"
                + "boost_bytes INTEGER DEFAULT 0,"
                + "etag TEXT,"
                + "scanned INTEGER DEFAULT 0,"
                + "deleted INTEGER DEFAULT 0,"
                + "allowed_network_types INTEGER DEFAULT 0,"
                + "allow_roaming INTEGER DEFAULT 1,"
                + "allow_metered INTEGER DEFAULT 1,"
                + "bypass_recommended_size_limit INTEGER DEFAULT 0,"
                + "continuing_state INTEGER DEFAULT 0,"
                + "is_visible_in_downloads_ui INTEGER DEFAULT 0,"
                + "download_time INTEGER DEFAULT 0,"
                + "errorMsg TEXT)");
        // download_id is a plain integer with no declared foreign key, so the database itself
        // neither links nor cascades rows between the two tables.
        db.execSQL("CREATE TABLE request_headers ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "download_id INTEGER NOT NULL,"
                + "header TEXT NOT NULL,"
                + "value TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // request_headers is dropped first and onCreate then rebuilds both tables, so every
        // version change discards all rows instead of migrating them.
        db.execSQL("DROP TABLE IF EXISTS request_headers");
        db.execSQL("DROP TABLE IF EXISTS downloads");
        onCreate(db);
    }
}

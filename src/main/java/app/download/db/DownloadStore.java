/*
 * Keeps download records in a SQLite database through DownloadOpenHelper, in two tables:
 * downloads, with one row per download, and request_headers, with rows keyed by download_id. Most
 * synchronous methods begin with assertOnHandlerThread, so they must run on the looper thread of
 * ExecutorHub handler 1. The async wrappers queue work on ExecutorHub queue 1 and send the
 * callback through a Handler. The singleton needs init before its read paths are used, because
 * those use dbHelper directly, while write paths can create it lazily. Every call opens the
 * database, does its work and closes it in a finally block, so no connection stays open between
 * calls.
 */
package app.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import common.StringFormatter;
import bus.RxBus;
import events.DownloadEvent;
import app.utils.DownloadPathUtil;
import app.utils.ExecutorHub;
import polaris.downloader.BrowserApp;
import polaris.downloader.download.DownloadInfo;
import polaris.downloader.download.DownloadItemInfo;
import polaris.downloader.download.NetworkMonitor;
import polaris.downloader.download.DownloadStatusUtil;

/**
 * Singleton store that loads rows into DownloadInfo or DownloadItemInfo and writes rows from
 * ContentValues, with the column names kept as string literals.
 */
public class DownloadStore
{
    /**
     * Created lazily by getInstance; there is no lock, so the first call is expected to come from
     * a single thread.
     */
    private static DownloadStore instance = null;
    /**
     * Set by init; getDatabase also creates it from the application context if it is still null,
     * but queryAllDownloads and loadDownload do not.
     */
    private DownloadOpenHelper dbHelper;
    /**
     * Set only by init; insertDownload fails through Objects.requireNonNull if init was never
     * called.
     */
    private NetworkMonitor notifier;
    
    public static DownloadStore getInstance()
    {
        if (instance == null)
        {
            instance = new DownloadStore();
        }
        return instance;
    }
    
    /**
     * Every thread check and every default callback target uses this handler, the one ExecutorHub
     * keeps at index 1.
     */
    private Handler getHandler()
    {
        return ExecutorHub.getHandler(1);
    }
    
    /**
     * Compares thread ids, not Looper objects, and throws a plain RuntimeException when the caller
     * is on any other thread, so a misplaced call fails at once instead of touching the database.
     */
    private void assertOnHandlerThread()
    {
        if (getHandler().getLooper().getThread().getId() != Thread.currentThread().getId())
        {
            throw new RuntimeException();
        }
    }
    
    public void init(Context context)
    {
        dbHelper = new DownloadOpenHelper(context);
        notifier = new NetworkMonitor(context);
    }
    
    /**
     * Runs queryAllDownloads as a task on queue 1 and hands the list to the callback on handler
     * 1's thread. If the task already runs there, the callback is called directly; otherwise it is
     * posted. A null callback still costs the full query.
     */
    public void queryAllAsync(final ListCallback callback)
    {
        final Handler handler = getHandler();
        ExecutorHub.execute(1, new Runnable() {
            @Override
            public void run()
            {
                // queryAllDownloads asserts it is on handler 1's thread, so this task depends on
                // queue 1 running on that looper.
                final ArrayList<DownloadItemInfo> list = queryAllDownloads();
                if (DownloadStore.isOnThread(DownloadStore.this, handler))
                {
                    if (callback != null)
                    {
                        callback.onListLoaded(list);
                    }
                }
                else
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (callback != null)
                            {
                                callback.onListLoaded(list);
                            }
                        }
                    });
                }
            }
        });
    }
    /**
     * Same as queryAllAsync, but the result goes to the caller's handler. The query itself still
     * runs on queue 1, so only the callback thread changes.
     */
    public void queryAllAsyncOn(final ListCallback callback, final Handler handler)
    {
        ExecutorHub.execute(1, new Runnable() {
            @Override
            public void run()
            {
                final ArrayList<DownloadItemInfo> list = queryAllDownloads();
                if (DownloadStore.isOnThread(DownloadStore.this, handler))
                {
                    if (callback != null)
                    {
                        callback.onListLoaded(list);
                    }
                }
                else
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (callback != null)
                            {
                                callback.onListLoaded(list);
                            }
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Reads every row of downloads into a new list in cursor order. Any exception is printed and
     * whatever rows were read so far are returned, so a failure gives a partial or empty list
     * instead of an error.
     */
    public ArrayList<DownloadItemInfo> queryAllDownloads()
    {
        assertOnHandlerThread();
        
        ArrayList<DownloadItemInfo> list = new ArrayList<DownloadItemInfo>();
        
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        
        try
        {
            sqLiteDatabase = dbHelper.getReadableDatabase();
            
            cursor = sqLiteDatabase.rawQuery("select * from downloads", null);
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    DownloadItemInfo item = readDownloadItem(cursor);
                    list.add(item);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (sqLiteDatabase != null)
            {
                sqLiteDatabase.close();
            }
        }
        
        return list;
    }
    
    /**
     * Fills di from the downloads row with this id and then replaces its request headers. The
     * headers are read after the row because readRequestHeaders appends Cookie and Referer from
     * fields that fillDownloadInfo sets. Returns true once both cursors are non-null; any
     * exception leaves it false, with di possibly half filled.
     */
    public boolean loadDownload(long downloadId, DownloadInfo di)
    {
        assertOnHandlerThread();
        
        boolean loaded = false;
        
        SQLiteDatabase sqLiteDatabase = null;
        Cursor columnsCursor = null, headersCursor = null;
        try
        {
            sqLiteDatabase = dbHelper.getReadableDatabase();
            // The id is a long, so concatenating it into the SQL cannot add other SQL text.
            columnsCursor = sqLiteDatabase.rawQuery("select * from downloads where _id=" + downloadId, null);
            if (columnsCursor != null)
            {
                // The result of moveToFirst is not checked, so an id with no row throws inside
                // fillDownloadInfo, and the catch turns that into a false return.
                columnsCursor.moveToFirst();
                fillDownloadInfo(columnsCursor, di);
                
                headersCursor = sqLiteDatabase.rawQuery(
                        "select * from request_headers where download_id=" + downloadId, null);
                if (headersCursor != null)
                {
                    headersCursor.moveToFirst();
                    readRequestHeaders(headersCursor, di);
                    loaded = true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (columnsCursor != null)
            {
                columnsCursor.close();
            }
            if (headersCursor != null)
            {
                headersCursor.close();
            }
            if (sqLiteDatabase != null)
            {
                sqLiteDatabase.close();
            }
        }
        
        return loaded;
    }
    
    /**
     * Rebuilds di.requestHeaders from scratch: every stored header row in cursor order, then
     * Cookie and Referer if present. Those two come last because they are taken from di's fields,
     * not from request_headers rows. Because getNullableString maps empty text to null, an empty
     * cookie or referer adds no header.
     */
    private void readRequestHeaders(Cursor cursor, DownloadInfo di)
    {
        di.requestHeaders.clear();
        
        int headerIndex = cursor.getColumnIndexOrThrow("header");
        int valueIndex = cursor.getColumnIndexOrThrow("value");
        
        // The cursor is rewound here, so the moveToFirst done by the caller does not matter. An
        // empty cursor is already after last, so the loop adds nothing.
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            String header = cursor.getString(headerIndex);
            String value = cursor.getString(valueIndex);
            addRequestHeader(di, header, value);
            cursor.moveToNext();
        }
        
        if (di.cookieData != null)
        {
            di.requestHeaders.add(Pair.create("Cookie", di.cookieData));
        }
        if (di.referer != null)
        {
            di.requestHeaders.add(Pair.create("Referer", di.referer));
        }
    }
    
    private void addRequestHeader(DownloadInfo di, String header, String value)
    {
        di.requestHeaders.add(Pair.create(header, value));
    }
    
    /**
     * Copies the columns of the cursor's current row into di. Text columns go through
     * getNullableString, so an empty string in the database reaches di as null.
     */
    private void fillDownloadInfo(Cursor cursor, DownloadInfo di)
    {
        di.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        
        di.url = getNullableString(cursor, "uri");
        di.website = getNullableString(cursor, "website");
        di.filePath = getNullableString(cursor, "file");
        di.fileName = getNullableString(cursor, "download_file");
        di.mediaType = getNullableString(cursor, "mimetype");
        
        int visibility = cursor.getInt(cursor.getColumnIndexOrThrow("visibility"));
        di.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        di.retryCount = cursor.getInt(cursor.getColumnIndexOrThrow("numfailed"));
        // Only the low 28 bits are kept, so the result is never negative; a stored -1, for
        // example, gives 268435455.
        di.retryDelay = cursor.getInt(cursor.getColumnIndexOrThrow("method")) & 0xFFFFFFF;
        di.lastRetryTime = cursor.getLong(cursor.getColumnIndexOrThrow("lastmod"));
        
        String notificationExtras = getNullableString(cursor, "notificationextras");
        
        di.cookieData = getNullableString(cursor, "cookiedata");
        di.userAgent = getNullableString(cursor, "useragent");
        di.referer = getNullableString(cursor, "referer");
        
        di.totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow("total_bytes"));
        di.currentBytes = cursor.getLong(cursor.getColumnIndexOrThrow("current_bytes"));
        di.boostBytes = cursor.getLong(cursor.getColumnIndexOrThrow("boost_bytes"));
        di.etag = getNullableString(cursor, "etag");
        
        int scanned = cursor.getInt(cursor.getColumnIndexOrThrow("scanned"));
        
        di.reason = cursor.getInt(cursor.getColumnIndexOrThrow("deleted"));
        
        int allowedNetworkType = cursor.getInt(cursor.getColumnIndexOrThrow("allowed_network_types"));
        
        // A stored 0 is replaced by 6, and any other value, such as 2, is kept as is.
        di.allowedNetworkTypes = (allowedNetworkType == 0 ? 6 : allowedNetworkType);
        
        boolean allowedRoaming = cursor.getInt(cursor.getColumnIndexOrThrow("allow_roaming")) != 0;
        
        boolean allowedMetered = cursor.getInt(cursor.getColumnIndexOrThrow("allow_metered")) != 0;
        
        // Column and field names differ here: "bypass_recommended_size_limit" fills
        // roamingAllowed and "deleted" fills reason. "control" (pause) fills control; cancelState
        // (removal) lives only in memory, so a reload does not undo a removal under way. Keep
        // this mapping in step with whatever writes these columns.
        di.roamingAllowed = cursor.getInt(cursor.getColumnIndexOrThrow("bypass_recommended_size_limit"));
        
        // The pause flag comes from the control column as stored, so a reload reflects the last
        // value written there.
        di.control = cursor.getInt(cursor.getColumnIndexOrThrow("control"));
        
        boolean isPaused = cursor.getInt(cursor.getColumnIndexOrThrow("continuing_state")) == 2;
        
        di.downloadTime = cursor.getLong(cursor.getColumnIndexOrThrow("download_time"));
    }
    
    /**
     * Treats null and the empty string the same, returning null for both. getColumnIndexOrThrow
     * makes a missing column throw instead of reading index -1.
     */
    private String getNullableString(Cursor cursor, String columnName)
    {
        String s = cursor.getString(cursor.getColumnIndexOrThrow(columnName));
        if (TextUtils.isEmpty(s))
        {
            return null;
        }
        return s;
    }
    
    /**
     * Builds the lighter list entry. Unlike fillDownloadInfo, it reads strings raw, so an empty
     * string stays empty here instead of becoming null.
     */
    private DownloadItemInfo readDownloadItem(Cursor cursor)
    {
        DownloadItemInfo item = new DownloadItemInfo();
        
        int idIndex = cursor.getColumnIndexOrThrow("_id");
        int urlIndex = cursor.getColumnIndexOrThrow("uri");
        int websiteIndex = cursor.getColumnIndexOrThrow("website");
        int refererIndex = cursor.getColumnIndexOrThrow("referer");
        int mediaTypeIndex = cursor.getColumnIndexOrThrow("mimetype");
        int modifiedIndex = cursor.getColumnIndexOrThrow("lastmod");
        int statusIndex = cursor.getColumnIndexOrThrow("status");
        int fileIndex = cursor.getColumnIndexOrThrow("file");
        int currentBytesIndex = cursor.getColumnIndexOrThrow("current_bytes");
        int totalBytesIndex = cursor.getColumnIndexOrThrow("total_bytes");
        int boostBytesIndex = cursor.getColumnIndexOrThrow("boost_bytes");
        
        item.mId = cursor.getLong(idIndex);
        item.mUrl = cursor.getString(urlIndex);
        item.mWebsite = cursor.getString(websiteIndex);
        item.mReferer = cursor.getString(refererIndex);
        item.mMediaType = cursor.getString(mediaTypeIndex);
        // lastmod holds epoch milliseconds, the same value insertDownload writes from
        // System.currentTimeMillis.
        item.mDate = new Date(cursor.getLong(modifiedIndex));
        
        // The stored status code yields both the public status and its reason
        int status = cursor.getInt(statusIndex);
        item.mStatus = DownloadStatusUtil.toStatus(status);
        item.mReason = DownloadStatusUtil.toReason(status);
        
        item.mFilePath = cursor.getString(fileIndex);
        item.mCurrentBytes = cursor.getLong(currentBytesIndex);
        item.mTotalBytes = cursor.getLong(totalBytesIndex);
        item.mBoostedBytes = cursor.getLong(boostBytesIndex);
        return item;
    }
    
    /**
     * Used by the write paths; it falls back to the application context when init has not run, so
     * writes work without init while reads do not.
     */
    private SQLiteDatabase getDatabase()
    {
        if (dbHelper == null)
        {
            dbHelper = new DownloadOpenHelper(BrowserApp.getInstance());
        }
        return dbHelper.getWritableDatabase();
    }
    
    /**
     * Removes the header rows before the download row, so no request_headers row is left pointing
     * at a removed download. The result is the row count from the downloads delete, or -1 if an
     * exception was caught before it ran.
     */
    public long deleteDownload(long downloadId)
    {
        assertOnHandlerThread();
        
        long deleted = -1;
        
        SQLiteDatabase sqLiteDatabase = null;
        try
        {
            sqLiteDatabase = getDatabase();
            
            deleted = sqLiteDatabase.delete("request_headers",
                    "download_id=?", new String[] {
                        String.valueOf(downloadId)
                    });
            if (deleted != -1)
            {
                deleted = sqLiteDatabase.delete("downloads",
                        "_id=?", new String[] {
                            String.valueOf(downloadId)
                        });
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (sqLiteDatabase != null)
            {
                sqLiteDatabase.close();
            }
        }
        
        return deleted;
    }
    
    /**
     * Sends the values, handler 1 and the callback to an InsertDownloadTask on queue 1, which must
     * run on handler 1's thread for insertDownload's check to pass.
     */
    public void insertDownloadAsync(final ContentValues values, final InsertCallback callback)
    {
        final Handler handler = getHandler();
        ExecutorHub.execute(1, new InsertDownloadTask(this, values, handler, callback));
    }
    
    /**
     * Copies only known columns from initValues into a new ContentValues, adds defaults for the
     * ones that need a value, inserts the row, then stores any http_header_ entries as header
     * rows. Returns the new row id, or -1 if the insert did not happen or an exception came before
     * it. Exceptions are swallowed. If header parsing throws after the insert, the row id is still
     * returned, and the headers after the bad one are not written.
     */
    public long insertDownload(ContentValues initValues)
    {
        assertOnHandlerThread();
        
        SQLiteDatabase sqLiteDatabase = null;
        long rowID = -1;
        
        try
        {
            sqLiteDatabase = getDatabase();
            
            ContentValues values = new ContentValues();
            
            String url = initValues.getAsString("uri");
            if (url != null)
            {
                values.put("uri", url);
            }
            
            String website = initValues.getAsString("website");
            if (website != null)
            {
                values.put("website", website);
            }
            
            String entity = initValues.getAsString("entity");
            if (entity != null)
            {
                values.put("entity", entity);
            }
            
            String filePath = initValues.getAsString("file");
            if (filePath != null)
            {
                values.put("file", filePath);
            }
            
            String mediaType = initValues.getAsString("mimetype");
            if (mediaType != null)
            {
                values.put("mimetype", mediaType);
            }
            // visibility defaults to 1 when the caller gives none.
            Integer visibility = initValues
                    .getAsInteger("visibility");
            if (visibility == null)
            {
                values.put("visibility",
                        Integer.valueOf(1));
            }
            else
            {
                values.put("visibility", visibility);
            }
            Integer control = initValues.getAsInteger("control");
            if (control != null)
            {
                values.put("control", control);
            }
            Integer status = initValues.getAsInteger("status");
            if (status != null)
            {
                values.put("status", status);
            }
            // status defaults to 189 when the caller gives none.
            if (!values.containsKey("status"))
            {
                values.put("status", Integer.valueOf(189));
            }
            
            // total_bytes defaults to -1, while current_bytes and boost_bytes default to 0.
            putWithDefault("total_bytes", initValues, values,
                    Long.valueOf(-1L));
            
            putWithDefault("current_bytes", initValues, values,
                    Long.valueOf(0L));
            putWithDefault("boost_bytes", initValues, values,
                    Long.valueOf(0L));
            
            String fileName = initValues.getAsString("download_file");
            if (fileName != null)
            {
                values.put("download_file", fileName);
            }
            
            Integer continuingState = initValues
                    .getAsInteger("continuing_state");
            if (continuingState != null)
            {
                values.put("continuing_state", continuingState);
            }
            if (!values.containsKey("continuing_state"))
            {
                values.put("continuing_state", Integer.valueOf(0));
            }
            // Throws if init was never called. The catch below swallows it, so the insert does not
            // happen and the method returns -1.
            Objects.requireNonNull(notifier);
            
            // lastmod is always the insert time, and any value the caller gave is ignored.
            values.put("lastmod", Long.valueOf(System.currentTimeMillis()));
            
            String notificationExtras = initValues
                    .getAsString("notificationextras");
            if (notificationExtras != null)
            {
                values.put("notificationextras", notificationExtras);
            }
            
            String cookieData = initValues.getAsString("cookiedata");
            if (cookieData != null)
            {
                values.put("cookiedata", cookieData);
            }
            
            String userAgent = initValues.getAsString("useragent");
            if (userAgent != null)
            {
                values.put("useragent", userAgent);
            }
            
            String referer = initValues.getAsString("referer");
            if (referer != null)
            {
                values.put("referer", referer);
            }
            
            // An absent key stores false. A key present with a value that is not boolean-like
            // stores nothing, leaving the column to the table default.
            if (initValues.containsKey("is_visible_in_downloads_ui"))
            {
                Boolean visibleInDownloadsUi = initValues
                        .getAsBoolean("is_visible_in_downloads_ui");
                if (visibleInDownloadsUi != null)
                {
                    values.put("is_visible_in_downloads_ui",
                            visibleInDownloadsUi);
                }
            }
            else
            {
                values.put("is_visible_in_downloads_ui", Boolean.FALSE);
            }
            
            Integer networkType = initValues
                    .getAsInteger("allowed_network_types");
            if (networkType != null)
            {
                values.put("allowed_network_types", networkType);
            }
            Boolean allowRoaming = initValues
                    .getAsBoolean("allow_roaming");
            if (allowRoaming != null)
            {
                values.put("allow_roaming", allowRoaming);
            }
            Boolean allowMetered = initValues
                    .getAsBoolean("allow_metered");
            if (allowMetered != null)
            {
                values.put("allow_metered", allowMetered);
            }
            
            putWithDefault("download_time", initValues, values,
                    Long.valueOf(0L));
            
            // Header rows are written only after the downloads row exists, because they need its
            // id as download_id.
            rowID = sqLiteDatabase.insert("downloads", null, values);
            if (rowID != -1)
            {
                insertRequestHeaders(sqLiteDatabase, rowID, initValues);
            }
        }
        catch (Exception e)
        {
            e.toString();
        }
        finally
        {
            if (sqLiteDatabase != null)
            {
                sqLiteDatabase.close();
            }
        }
        return rowID;
    }
    
    /**
     * Turns each initValues entry whose key starts with http_header_ into one request_headers row.
     * The text is split at the first colon and both sides are trimmed, so "Accept: text/html"
     * gives header "Accept" and value "text/html", and "X: a:b" gives value "a:b". A value without
     * a colon throws IllegalArgumentException and stops the loop.
     */
    private void insertRequestHeaders(SQLiteDatabase db, long downloadId, ContentValues initValues)
    {
        // One ContentValues is reused for every row: download_id stays the same, while header and
        // value are overwritten each time.
        ContentValues rowHeaderValues = new ContentValues();
        rowHeaderValues.put("download_id", Long.valueOf(downloadId));
        
        for (Map.Entry<String, Object> entry : initValues.valueSet())
        {
            String key = entry.getKey();
            if (key.startsWith("http_header_"))
            {
                String headerValue = entry.getValue().toString();
                if (!headerValue.contains(":"))
                {
                    throw new IllegalArgumentException(StringFormatter.concat("Invalid HTTP header line: ", headerValue));
                }
                String[] parts = headerValue.split(":", 2);
                rowHeaderValues.put("header", parts[0].trim());
                rowHeaderValues.put("value", parts[1].trim());
                db.insert("request_headers", null, rowHeaderValues);
            }
        }
    }
    
    /**
     * Copies the Long from source when present and otherwise puts the default. For example, a
     * source without total_bytes gets -1, and one with 500 keeps 500. A value that cannot be read
     * as a Long counts as missing.
     */
    private static final void putWithDefault(String column, ContentValues source, ContentValues target, Long defaultValue)
    {
        Long value = source.getAsLong(column);
        if (value != null)
        {
            target.put(column, value);
        }
        if (!target.containsKey(column))
        {
            target.put(column, defaultValue);
        }
    }
    
    /**
     * True when the calling thread is the handler's looper thread, compared by thread id. Used to
     * decide whether to call a callback directly or post it.
     */
    static boolean isOnThread(DownloadStore store, Handler handler)
    {
        return handler.getLooper().getThread().getId() == Thread.currentThread().getId();
    }
    
    public interface StatusCallback
    {
        void onStatusUpdated(boolean updated, long id, int status);
    }
    
    public interface UpdateCallback
    {
        void onUpdateComplete(boolean updated, long id);
    }
    
    public interface InsertCallback
    {
        void onInserted(long id);
    }
    
    public interface ListCallback
    {
        void onListLoaded(ArrayList<DownloadItemInfo> list);
    }

    /**
     * Sends the id, the values, handler 1 and the callback to an UpdateDownloadTask on queue 1.
     */
    public void updateDownloadAsync(long id, ContentValues values, UpdateCallback callback)
    {
        Handler handler = getHandler();
        ExecutorHub.execute(1, new UpdateDownloadTask(this, id, values, handler, callback));
    }

    /**
     * Writes the given values to the row unfiltered, so every key must be a downloads column or
     * the update throws. A caught exception makes the result false.
     */
    public boolean updateDownload(long id, ContentValues values)
    {
        assertOnHandlerThread();
        SQLiteDatabase db = null;
        boolean updated = false;
        try
        {
            db = getDatabase();
            if (db.update("downloads", values, "_id=?", new String[] { String.valueOf(id) }) != -1) {
                updated = true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (db != null) {
                db.close();
            }
        }
        return updated;
    }

    /**
     * Updates the status on queue 1 and reports to the callback on the given handler, calling it
     * directly when the task is already on that thread and posting it otherwise.
     */
    public void updateStatusAsync(long id, int status, StatusCallback callback, Handler handler)
    {
        ExecutorHub.execute(1, new Runnable() {
            @Override
            public void run()
            {
                final boolean updated = updateStatus(id, status);
                if (DownloadStore.isOnThread(DownloadStore.this, handler))
                {
                    if (callback != null)
                    {
                        callback.onStatusUpdated(updated, id, status);
                    }
                }
                else
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (callback != null)
                            {
                                callback.onStatusUpdated(updated, id, status);
                            }
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Sets only the status column. It does not check the calling thread, so it can run from the
     * queue 1 task in updateStatusAsync or from any other thread.
     */
    public boolean updateStatus(long id, int status)
    {
        boolean updated = false;
        SQLiteDatabase db = null;
        try
        {
            db = getDatabase();
            
            ContentValues values = new ContentValues();
            values.put("status", Integer.valueOf(status));
            
            int count = db.update("downloads", values, "_id=?",
                    new String[] { String.valueOf(id) });
            if (count != -1)
            {
                updated = true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (db != null)
            {
                db.close();
            }
        }
        return updated;
    }

    /**
     * Queues an update on queue 1 that moves every row whose file equals filePath to newPath, so
     * duplicate paths all change together. It returns before the update runs, and there is no
     * callback.
     */
    public void updateFilePath(String filePath, String newPath)
    {
        ExecutorHub.execute(1, new Runnable() {
            @Override
            public void run()
            {
                // It goes through getInstance rather than this, which is the same object as long
                // as there is only the one singleton.
                SQLiteDatabase db = DownloadStore.getInstance().getDatabase();
                if (db != null)
                {
                    ContentValues values = new ContentValues();
                    values.put("file", newPath);
                    db.update("downloads", values, "file=?", new String[] {filePath});
                    db.close();
                    
                    // The event is posted only after the update and close, so anyone reading on
                    // receipt sees the new path.
                    RxBus.getInstance().post(new DownloadEvent(3));
                }
            }
        });
    }

    /**
     * Moves the stored file path into the current download directory while keeping the file name.
     * For example, stored "/a/b/movie.mp4" with a directory of "/d" becomes "/d/movie.mp4". It
     * also clears download_file. Returns false if an exception is caught, such as a missing row or
     * an empty file column.
     */
    public boolean resetFilePath(long id)
    {
        assertOnHandlerThread();
        boolean success = false;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {
            db = getDatabase();
            cursor = db.rawQuery("select * from downloads where _id=" + id, null);
            if (cursor != null)
            {
                cursor.moveToFirst();
                String filePath = getNullableString(cursor, "file");
                File file = new File(filePath);
                String fileName = file.getName();
                // resolveDir is called with an empty string, and its result is used as the
                // directory the name is appended to.
                String downloadFileDir = DownloadPathUtil.resolveDir("");
                File downloadFileDirFile = new File(downloadFileDir);
                // Going through a file Uri and appending the name as a path segment joins the
                // directory and the name with exactly one separator.
                Uri downloadUri = Uri.fromFile(downloadFileDirFile);
                Uri newUri = Uri.withAppendedPath(downloadUri, fileName);
                String newFilePath = newUri.getPath();
                ContentValues values = new ContentValues();
                values.put("file", newFilePath);
                // Writing an empty string means fillDownloadInfo later reads fileName as null,
                // through getNullableString.
                values.put("download_file", "");
                long updateCount = db.update("downloads", values,
                        "_id=?", new String[] { String.valueOf(id) });
                if (updateCount != -1) {
                    success = true;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return success;
    }
}

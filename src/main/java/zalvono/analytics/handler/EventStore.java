/*
 * Wraps the appdata SQLite table behind one lazily created instance. getInstance creates it and
 * opens a writable database through EventDatabaseHelper; insert writes one EventRecord, and
 * queryAll reopens the database readable and returns a cursor over every row. closeAll and
 * finalize close database and helper and clear the instance, so the next getInstance opens afresh.
 */
package zalvono.analytics.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class EventStore {

    private SQLiteDatabase database;
    private EventDatabaseHelper helper;
    private static EventStore instance;

    private EventStore() {
    }

    private void closeAll() {
        try {
            database.close();
        } catch (Exception ignored) {
        }
        try {
            helper.close();
        } catch (Exception ignored) {
        }
        try {
            instance = null;
        } catch (Exception ignored) {
        }
    }

    private void open(Context context) {
        try {
            helper = new EventDatabaseHelper(context);
        } catch (Exception ignored) {
            closeAll();
        }
        try {
            database = helper.getWritableDatabase();
        } catch (Exception ignored) {
            closeAll();
        }
    }

    /**
     * If opening fails, closeAll clears instance before it is returned, so the caller gets null;
     * an OutOfMemoryError is caught and followed by a garbage collection request.
     */
    public static EventStore getInstance(Context context) {
        try {
            if (instance == null) {
                instance = new EventStore();
                instance.open(context);
            }
        } catch (OutOfMemoryError | Exception ignored) {
            System.gc();
        }
        return instance;
    }

    /**
     * Replaces helper and database with new readable ones on every call; the caller owns the
     * returned cursor and must close it.
     */
    public Cursor queryAll(Context context) {
        try {
            helper = new EventDatabaseHelper(context);
        } catch (Exception ignored) {
            closeAll();
        }
        try {
            database = helper.getReadableDatabase();
        } catch (Exception ignored) {
            closeAll();
        }
        return database.rawQuery("SELECT * FROM appdata", null);
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the row or any step throws; the long
     * timestamp is stored in a text column.
     */
    public long insert(EventRecord record) {
        long id = -1;
        try {
            ContentValues values = new ContentValues();
            values.put(EventDatabaseHelper.columns[1], record.app);
            values.put(EventDatabaseHelper.columns[2], record.data);
            values.put(EventDatabaseHelper.columns[3], record.timestamp);
            id = database.insert("appdata", null, values);
        } catch (Exception ignored) {
        }
        return id;
    }

    @Override
    public void finalize() {
        try {
            if (database != null && database.isOpen()) {
                database.close();
            }
        } catch (Exception ignored) {
        }
        try {
            helper.close();
        } catch (Exception ignored) {
        }
        try {
            instance = null;
        } catch (Exception ignored) {
        }
    }

}

/*
 * SQLite helper for a database named ContextAnalytics at schema version 1, with a CONNECTIONS
 * table of text rows keyed by an autoincrement ID and an EVENTS table. One SQLiteDatabase handle
 * is opened in the constructor, and openDatabase reopens it before each operation if it is missing
 * or closed. Every operation catches and prints its exceptions, so a failure shows up as a no-op,
 * a default result or an array of nulls rather than a thrown error. insertConnection,
 * getLastConnection and deleteConnection together treat CONNECTIONS as a newest-first stack.
 */
package zalvono.analytics.handler;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

@SuppressWarnings("TryFinallyCanBeTryWithResources")
class AnalyticsDatabase extends SQLiteOpenHelper {
    private SQLiteDatabase database;

    AnalyticsDatabase(Context context) {
        super(context, "ContextAnalytics", null, 1);
        database = null;
        openDatabase();
    }

    /**
     * getReadableDatabase normally hands back a writable handle, which is what lets the INSERT and
     * DELETE statements below run through it. If it throws, database keeps its previous value and
     * may still be null.
     */
    private void openDatabase() {
        try {
            if(database == null || !database.isOpen()) {
                database = getReadableDatabase();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void insertConnection(String connection) {
        try {
            openDatabase();
            database.execSQL("INSERT INTO CONNECTIONS(CONNECTION) VALUES(?);", new Object[]{String.valueOf(connection)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns a two-element array holding the newest row's ID and CONNECTION as strings. Both
     * entries stay null when the table is empty or the query fails, so callers have to check
     * result[0] before using it.
     */
    public String[] getLastConnection() {
        synchronized (this) {
            openDatabase();
            Cursor cursor = null;
            String[] result = new String[2];

            try {
                // A null column list returns the columns in table order, so index 0 is ID and
                // index 1 is CONNECTION. ID DESC with limit 1 picks the most recently inserted
                // row.
                cursor = database.query("CONNECTIONS", null, null, null, null, null, "ID DESC", "1");
                if(cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result[0] = cursor.getString(0);
                    result[1] = cursor.getString(1);
                }
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            return result;
        }
    }

    public void deleteConnection(String id) {
        try {
            openDatabase();
            database.execSQL("DELETE FROM CONNECTIONS WHERE ID = ?;", new Object[]{String.valueOf(id)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when the query succeeds and finds no row. A thrown error leaves result
     * false, so a failure reads as a table that still has rows.
     */
    public boolean isConnectionTableEmpty() {
        Cursor cursor = null;
        boolean result = false;

        try {
            openDatabase();
            cursor = database.query("CONNECTIONS", null, null, null, null, null, "ID DESC", "1");
            if(cursor == null || cursor.getCount() <= 0) {
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    @Override
    public void finalize() {
        try {
            if(database != null && database.isOpen()) {
                database.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        try {
            database.execSQL("CREATE TABLE CONNECTIONS (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, CONNECTION TEXT NOT NULL);");
            database.execSQL("CREATE TABLE EVENTS (ID INTEGER UNIQUE NOT NULL, EVENT TEXT NOT NULL);");
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

}

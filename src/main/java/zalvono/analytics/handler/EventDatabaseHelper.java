/*
 * Opens the SQLite file appdata.db at schema version 1 and creates its single appdata table on
 * first open.
 */
package zalvono.analytics.handler;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventDatabaseHelper extends SQLiteOpenHelper {

    public EventDatabaseHelper(Context context) {
        super(context, "appdata.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("create table appdata(_id integer primary key autoincrement, app text, data text, timestamp text );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }

    /**
     * Kept in table order; EventStore reads entries 1 to 3 by index for app, data and timestamp,
     * so this order must match the create statement.
     */
    public static final String[] columns = {"_id", "app", "data", "timestamp"};
}

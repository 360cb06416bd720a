/*
 * Gives SQLite access to database.db at version 1; creation and upgrade do nothing, so the tables
 * are whatever SQL run later creates.
 */
package app.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens database.db; the page's own SQL creates its tables
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLite call onUpgrade, which changes nothing.
     */
    private static final int VERSION = 1;

    public DatabaseOpenHelper(Context context) {
        super(context, "database.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

// Stand-in for the device's calendar provider (authority com.android.calendar): its Calendars and Events tables over SQLite.
package calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

/**
 * Serves content://com.android.calendar/calendars[/id] and /events[/id] with the columns the app reads and writes.
 * An event must name an existing calendar, or its insert gives null. Tests register it as the
 * device's calendar (Robolectric.setupContentProvider(DeviceCalendarProvider.class, CalendarContract.AUTHORITY)).
 */
public class DeviceCalendarProvider extends ContentProvider {

    private static final String CALENDARS_TABLE = "Calendars";
    private static final String EVENTS_TABLE = "Events";

    private static final int CALENDARS = 1;
    private static final int CALENDAR_ID = 2;
    private static final int EVENTS = 3;
    private static final int EVENT_ID = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "calendar.db", null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + CALENDARS_TABLE + " ("
                    + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Calendars.ACCOUNT_NAME + " TEXT, "
                    + Calendars.ACCOUNT_TYPE + " TEXT, "
                    + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, "
                    + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER NOT NULL DEFAULT 0, "
                    + Calendars.OWNER_ACCOUNT + " TEXT)");
                db.execSQL("CREATE TABLE " + EVENTS_TABLE + " ("
                    + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Events.CALENDAR_ID + " INTEGER NOT NULL REFERENCES " + CALENDARS_TABLE + "(" + Calendars._ID + "), "
                    + Events.DTSTART + " INTEGER, "
                    + Events.DTEND + " INTEGER, "
                    + Events.TITLE + " TEXT, "
                    + Events.EVENT_TIMEZONE + " TEXT, "
                    + Events.EVENT_LOCATION + " TEXT, "
                    + Events.DESCRIPTION + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CALENDARS:
            case CALENDAR_ID:
                return CALENDARS_TABLE;
            case EVENTS:
            case EVENT_ID:
                return EVENTS_TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static boolean isItem(Uri uri) {
        int match = MATCHER.match(uri);
        return match == CALENDAR_ID || match == EVENT_ID;
    }

    /* An item URI adds "_id = ?" to the caller's selection. */
    private static String where(Uri uri, String selection) {
        if (!isItem(uri)) {
            return selection;
        }
        String byId = "_id = ?";
        return selection == null || selection.isEmpty() ? byId : "(" + selection + ") AND " + byId;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 0, count);
        }
        args[count] = Long.toString(ContentUris.parseId(uri));
        return args;
    }

    /**
     * No READ_CALENDAR or WRITE_CALENDAR permission is checked in this stub, unlike Android's
     * calendar provider, which refuses callers that lack them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
            whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (isItem(uri)) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        // An event without DTSTART is stored here, unlike Android's calendar provider, which
        // throws IllegalArgumentException for it; only a missing or unknown calendar_id fails,
        // giving null.
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, where(uri, selection),
            whereArgs(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        String kind = table(uri).toLowerCase();
        return (isItem(uri) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + kind;
    }
}

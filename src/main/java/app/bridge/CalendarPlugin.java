/*
 * Exposes four calendar actions (list editable calendars, add events, delete events, check whether
 * an event exists) to the action-plugin bridge through the device calendar provider. The
 * constructor maps each action path to a method name. Each method wraps its work in a Runnable and
 * hands it to runWithPermissions: the read-only actions ask only for READ_CALENDAR, while adding
 * and deleting ask for both read and write. Every Runnable reads its input from getParams(),
 * answers with sendStatus or sendResult, and ends with finish().
 */
package app.bridge;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import com.syvotia.mobile.PxoActivity;
import com.syvotia.mobile.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plugin.ActionPlugin;

public class CalendarPlugin extends ActionPlugin {

	private final static String LOG_TAG = CalendarPlugin.class.getSimpleName();

	/**
	 * Column order matters: listAccounts reads these columns by the index noted beside each one,
	 * so reordering this array breaks it.
	 */
	public static final String[] CALENDAR_PROJECTION = new String[] {
		CalendarContract.Calendars._ID,                           // 0
		CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
		CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
		CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,         // 3
		CalendarContract.Calendars.OWNER_ACCOUNT                  // 4
	};

	public static final String[] EVENT_PROJECTION = new String[] {
		CalendarContract.Events._ID
	};

	private final static String[] READ_CALENDAR_PERMISSIONS = new String[] {
		Manifest.permission.READ_CALENDAR
	};

	private final static String[] CALENDAR_PERMISSIONS = new String[] {
		Manifest.permission.READ_CALENDAR,
		Manifest.permission.WRITE_CALENDAR
	};

	public CalendarPlugin(PxoActivity activity) {
		super(activity);

		registerAction("/GetAccounts", "listAccounts");
		registerAction("/AddEvents", "addEvents");
		registerAction("/DeleteEvents", "deleteEvents");
		registerAction("/Exists", "eventExists");
	}

	public void addEvents() {
		Log.i(LOG_TAG, "addEvents");

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				long calendarId = getParams().getLong("I", -1);
				String eventsData = getParams().getString("W", null);

				JSONArray eventsArray;
				JSONObject eventsRes;
				TimeZone tz = TimeZone.getDefault();

				if (eventsData == null || calendarId == -1) {
					sendStatus(-2);
					finish();
					return;
				}

				try {

					eventsArray = new JSONArray(eventsData);
					eventsRes = new JSONObject();
					for (int i = 0; i < eventsArray.length(); i++) {
						JSONObject currentEvent = eventsArray.getJSONObject(i);
						// A num of "-" is treated as no number, so the title ends with the
						// trailing space after the work-order label.
						String num = currentEvent.getString("num").equals("-") ? "" : currentEvent.getString("num");
						String title = getActivity().getResources().getString(R.string.app_name)
							.concat(" - ")
							.concat(getActivity().getResources().getString(R.string.work_order))
							.concat(" ")
							.concat(num);
						String description = currentEvent.getString("custName")
							.concat("\n")
							.concat(currentEvent.getString("siteName"));
						String location = currentEvent.getString("siteAddress")
							.concat(" ")
							.concat(currentEvent.getString("siteCity"))
							.concat(" ")
							.concat(currentEvent.getString("siteZIP"));

						// The Z is a quoted literal, so the text is read in the device's default
						// zone, not as UTC. The zone's offset at that time is then added: with a
						// +01:00 offset, 3,600,000 ms are added.
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
						long startTime = df.parse(currentEvent.getString("schedulDate")).getTime();
						startTime += tz.getOffset(startTime);
						// The duration is read as minutes; for example "90" gives 90 × 60 × 1000 =
						// 5,400,000 ms after the start.
						long endTime = startTime + (Long.parseLong(currentEvent.getString("duration")) * 60L * 1000L);

						ContentResolver cr = getActivity().getContentResolver();
						ContentValues cv = new ContentValues();
						cv.put(CalendarContract.Events.DTSTART, startTime);
						cv.put(CalendarContract.Events.DTEND, endTime);
						cv.put(CalendarContract.Events.TITLE, title);
						cv.put(CalendarContract.Events.CALENDAR_ID, calendarId);
						cv.put(CalendarContract.Events.EVENT_TIMEZONE, tz.getID());
						cv.put(CalendarContract.Events.EVENT_LOCATION, location);
						cv.put(CalendarContract.Events.DESCRIPTION, description);

						// A successful insert returns the new event's URI, whose last path segment
						// is the provider's row id; that id is stored under the caller's own event
						// id.
						Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, cv);
						if (uri != null) {
							eventsRes.put(Long.toString(currentEvent.getLong("id")), uri.getLastPathSegment());
						}

					}

					// The counts differ when an insert returns null or when two events share the
					// same id, because the second put overwrites the first key. Rows inserted
					// before that point stay in the calendar, and only status -3 is reported.
					if (eventsRes.length() != eventsArray.length()) {
						sendStatus(-3);
					} else {
						JSONObject res = new JSONObject();
						putValue(res, "C", 1);
						putValue(res, "R", eventsRes);
						sendResult(res);
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, e.getMessage());
					sendStatus(-2);
				}

				finish();
			}
		};

		runWithPermissions(CALENDAR_PERMISSIONS, runnable, getPermissionCallback());
	}

	public void deleteEvents() {
		Log.i(LOG_TAG, "deleteEvents");

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				String eventsData = getParams().getString("I", null);
				if (eventsData != null) {
					JSONArray eventsArray;
					try {
						eventsArray = new JSONArray(eventsData);

						ContentResolver cr = getActivity().getContentResolver();
						int affectedEvents = 0;
						for( int i = 0; i < eventsArray.length(); i++) {
							Integer eventId = eventsArray.getInt(i);

							Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
							// Each delete returns the number of rows removed, so an id with no
							// matching event adds 0 and the final total falls short, giving status
							// -3.
							affectedEvents += cr.delete(eventUri, null, null);
						}

						if(affectedEvents != eventsArray.length()) {
							sendStatus(-3);
						}else {
							sendStatus(1);
						}
					} catch (JSONException e) {
						Log.e(LOG_TAG, e.getMessage());
						sendStatus(-2);
					}
				} else {
					sendStatus(-2);
				}
				finish();
			}
		};

		runWithPermissions(CALENDAR_PERMISSIONS, runnable, getPermissionCallback());
	}

	public void eventExists() {
		Log.i(LOG_TAG, "eventExists");

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				String eventId = getParams().getString("I", null);

				if (eventId != null) {

					ContentResolver contentResolver = getActivity().getContentResolver();

					// LIKE with a plain id string and no wildcards matches only rows whose id text
					// equals it.
					String selection = "((" + CalendarContract.Events._ID + " LIKE ?))";
					String[] selectionArgs = new String[] { eventId };

					Cursor cur = contentResolver.query(CalendarContract.Events.CONTENT_URI,
						EVENT_PROJECTION, selection, selectionArgs, null);
					if (cur == null) {
						sendStatus(-1);
					}
					else {
						// Only the row count is used; the projected _ID column is never read.
						boolean exists = cur.getCount() != 0;

						JSONObject out = new JSONObject();
						putValue(out, "E", exists);
						putValue(out, "C", 1);

						sendResult(out);

						cur.close();
					}

				} else {
					sendStatus(-2);
				}
				finish();
			}
		};

		runWithPermissions(READ_CALENDAR_PERMISSIONS, runnable, getPermissionCallback());
	}

	public void listAccounts() {
		Log.i(LOG_TAG, "listAccountsOnDevice");

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				ContentResolver contentResolver = getActivity().getContentResolver();
				// The account type must start with "com."; the "%%" pattern matches any non-null
				// display name, so it leaves out only rows without one.
				String selection = "((" + CalendarContract.Calendars.ACCOUNT_TYPE + " LIKE ?) AND (" + CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " LIKE ?))";
				String[] selectionArgs = new String[] { "com.%", "%%" };

				Cursor cur = contentResolver.query(CalendarContract.Calendars.CONTENT_URI, CALENDAR_PROJECTION, selection, selectionArgs, null);
				if (cur == null) {
					sendStatus(-1);
					finish();
					return;
				}
				JSONObject accounts = new JSONObject();

				// Rows whose access level is below CAL_ACCESS_EDITOR are skipped, so only
				// editable calendars are listed.
				while (cur.moveToNext()) {
					// Get the field values
					if (cur.getInt(3) < CalendarContract.Calendars.CAL_ACCESS_EDITOR) {
						continue;
					}
					String accountOwner = cur.getString(4);
					String displayName = cur.getString(2);

					// The owner is prefixed only when it differs from the display name, e.g. owner
					// "a@x" and name "Work" give the key "a@x - Work". Equal keys overwrite each
					// other, so two calendars with the same label yield one entry.
					if (accountOwner != null && !accountOwner.equals(displayName)) {
						displayName = accountOwner + " - " + displayName;
					}

					putValue(accounts, displayName, cur.getString(0));
				}

				// getCount counts every matching row, including those skipped for access level, so
				// status 0 means nothing matched at all; if rows matched but none were editable,
				// an empty A object is still returned with C set to 1.
				if(cur.getCount() == 0){
					sendStatus(0);
				}else {
					JSONObject data = new JSONObject();
					putValue(data, "A", accounts);
					putValue(data, "C", 1);
					sendResult(data);
				}

				cur.close();
				finish();
			}
		};

		runWithPermissions(READ_CALENDAR_PERMISSIONS, runnable, getPermissionCallback());
	}
}

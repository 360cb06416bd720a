/*
 * Robolectric tests of the calendar bridge against DeviceCalendarProvider, registered under the
 * calendar authority. Each test starts the activity with the default zone set to GMT+01:00,
 * inserts calendars directly through the content resolver, and calls the GetAccounts, AddEvents,
 * Exists and DeleteEvents actions with percent-encoded parameters. Replies are checked as JSON
 * text, where C is 1 for success, 0 for no accounts, -2 for bad parameters, -3 for a failed insert
 * or delete, -1 when there is no provider, and -6 for refused permissions.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.syvotia.mobile.BridgeTestSupport;
import com.syvotia.mobile.MainActivity;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import calendar.DeviceCalendarProvider;

@RunWith(RobolectricTestRunner.class)
public class CalendarBridgeTest {
  /**
   * One work order as the page sends it: %d is its id, %s its number, and schedulDate is written
   * in UTC with a Z.
   */
  private static final String EVENT = "{\"id\":%d,\"num\":\"%s\",\"custName\":\"ACME\",\"siteName\":\"Depot\",\"siteAddress\":"
      + "\"1 Rue\",\"siteCity\":\"Lyon\",\"siteZIP\":\"69001\",\"schedulDate\":\"2024-03-01T10:00:00.000Z\",\"duration\":\"90\"}";
  /**
   * Two work orders with ids 7 and 8; the second has the number "-".
   */
  private static final String EVENTS = "[" + String.format(EVENT, 7, "WO-12") + "," + String.format(EVENT, 8, "-") + "]";
  private final TimeZone zone = TimeZone.getDefault();
  private MainActivity main;

  /**
   * TimeZone.setDefault affects the whole JVM, so the zone changed in setUp or in a test is
   * restored here.
   */
  @After
  public void restoreZone() {
    TimeZone.setDefault(zone);
  }

  @Before
  public void setUp() {
    TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
    // Registered before the activity starts, so that Calendars and Events URIs resolve to this
    // provider.
    Robolectric.setupContentProvider(DeviceCalendarProvider.class, "com.android.calendar");
    main = BridgeTestSupport.start();
  }

  private void grant() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
        Manifest.permission.WRITE_CALENDAR);
  }

  /**
   * Inserts a calendar whose account name and owner are both owner; access is a CalendarContract
   * access level, such as 700 for owner or 200 for read.
   */
  private void calendar(String type, String owner, String name, int access) {
    ContentValues values = new ContentValues();
    values.put(Calendars.ACCOUNT_NAME, owner);
    values.put(Calendars.ACCOUNT_TYPE, type);
    values.put(Calendars.OWNER_ACCOUNT, owner);
    values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
    values.put(Calendars.CALENDAR_ACCESS_LEVEL, access);
    main.getContentResolver().insert(Calendars.CONTENT_URI, values);
  }

  private String call(String actionAndParams) {
    // The characters ?, & and = are kept as they are so the query keeps its shape, while the
    // JSON's quotes, braces and spaces are percent-encoded.
    return BridgeTestSupport.call(main, "pxo://Calendar/" + Uri.encode(actionAndParams, "?&="));
  }

  @Test
  public void accountsAreEditableCalendarsOfComAccounts() {
    grant();
    assertEquals("{\"C\":0}", call("GetAccounts?callback=cb"));
    calendar("com.google", "ann@x.org", "Work", 700);
    calendar("com.google", "Home", "Home", 600);
    calendar("com.google", "ann@x.org", "Holidays", 200);
    calendar("LOCAL", "me", "Phone", 700);
    // Only the first two calendars are listed, because 200 is read-only and LOCAL is a different
    // account type. A calendar whose owner equals its name is keyed by the name alone, the others
    // as "owner - name", and each maps to its row id.
    assertEquals("{\"A\":{\"ann@x.org - Work\":\"1\",\"Home\":\"2\"},\"C\":1}", call("GetAccounts?callback=cb"));
  }

  @Test
  public void addFindAndDeleteEvents() {
    grant();
    calendar("com.google", "ann@x.org", "Work", 700);
    assertEquals("{\"C\":1,\"R\":{\"7\":\"1\",\"8\":\"2\"}}", call("AddEvents?callback=cb&I=1&W=" + EVENTS));
    try (Cursor c = main.getContentResolver().query(Uri.parse("content://com.android.calendar/events/1"),
        new String[] {Events.TITLE, Events.DTSTART, Events.DTEND, Events.EVENT_LOCATION, Events.DESCRIPTION}, null, null, null)) {
      c.moveToFirst();
      assertEquals(main.getString(com.syvotia.mobile.R.string.app_name) + " - "
          + main.getString(com.syvotia.mobile.R.string.work_order) + " WO-12", c.getString(0));
      // 10:00 read in the device zone (+01:00 = 09:00 UTC), then the offset added again
      assertEquals(1709287200000L, c.getLong(1));
      // The end is the start plus the duration in minutes: 90 × 60000 = 5,400,000 ms.
      assertEquals(1709287200000L + 90 * 60000L, c.getLong(2));
      // The location joins address, city and ZIP with spaces; the description puts customer and
      // site on two lines.
      assertEquals("1 Rue Lyon 69001", c.getString(3));
      assertEquals("ACME\nDepot", c.getString(4));
    }
    assertEquals("{\"E\":true,\"C\":1}", call("Exists?callback=cb&I=2"));
    // Event 3 does not exist, so the reply is -3, yet event 1 is gone afterwards.
    assertEquals("{\"C\":-3}", call("DeleteEvents?callback=cb&I=[1,3]"));
    assertEquals("{\"E\":false,\"C\":1}", call("Exists?callback=cb&I=1"));
    assertEquals("{\"C\":1}", call("DeleteEvents?callback=cb&I=[2]"));
    assertEquals("{\"C\":-2}", call("DeleteEvents?callback=cb&I=x"));
    assertEquals("{\"C\":-2}", call("Exists?callback=cb"));
  }

  @Test
  public void eventsOnBothSidesOfDaylightSavingKeepTheirHour() {
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
    grant();
    calendar("com.google", "ann@x.org", "Work", 700);
    // The same work order moved to July, when that zone is on summer time.
    String summer = String.format(EVENT.replace("03-01", "07-01"), 2, "-");
    call("AddEvents?callback=cb&I=1&W=[" + String.format(EVENT, 1, "-") + "," + summer + "]");
    try (Cursor c = main.getContentResolver().query(Events.CONTENT_URI, new String[] {Events.DTSTART}, null, null, null)) {
      c.moveToFirst();
      assertEquals(1709287200000L, c.getLong(0)); // 2024-03-01T10:00Z, +01:00 there
      c.moveToNext();
      assertEquals(1719828000000L, c.getLong(0)); // 2024-07-01T10:00Z, +02:00 there
    }
  }

  @Test
  public void accountsWithoutTheProviderGiveMinusOne() {
    // Removes the calendar provider, so GetAccounts has nothing to query once it is permitted.
    ShadowContentResolver.registerProviderInternal(CalendarContract.AUTHORITY, null);
    BridgeTestSupport.answerPermissions(main, PackageManager.PERMISSION_GRANTED); // notifications, asked at start
    call("GetAccounts?callback=cb");
    // The calendar permissions are requested here because grant() was not called.
    BridgeTestSupport.answerPermissions(main, PackageManager.PERMISSION_GRANTED);
    assertEquals("{\"C\":-1}", BridgeTestSupport.lastReply(main));
  }

  @Test
  public void addEventsErrors() {
    grant();
    assertEquals("{\"C\":-2}", call("AddEvents?callback=cb&I=1"));
    assertEquals("{\"C\":-2}", call("AddEvents?callback=cb&W=[]"));
    // A work order missing its date and other fields is also rejected as bad input.
    assertEquals("{\"C\":-2}", call("AddEvents?callback=cb&I=1&W=[{\"id\":1}]"));
    // no calendar 5 on the device: the inserts give no URI
    assertEquals("{\"C\":-3}", call("AddEvents?callback=cb&I=5&W=" + EVENTS));
  }

  @Test
  public void refusedPermissionsGiveMinusSix() {
    BridgeTestSupport.answerPermissions(main, PackageManager.PERMISSION_GRANTED); // notifications, asked at start
    call("Exists?callback=cb&I=1");
    // Denying the calendar permissions ends the pending Exists call with -6.
    BridgeTestSupport.answerPermissions(main, PackageManager.PERMISSION_DENIED);
    assertEquals("{\"C\":-6}", BridgeTestSupport.lastReply(main));
  }
}

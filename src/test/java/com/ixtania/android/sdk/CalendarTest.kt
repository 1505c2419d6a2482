/*
 * Checks the calendar bridge under Robolectric: listing calendars to the page, keeping listed
 * calendars serializable while closing every cursor, following the runtime permission grant, and
 * turning ICS text into rows in the device's calendar provider. Before each test, a stub provider
 * is registered under the calendar authority with one calendar. Each test grants or withholds read
 * and write permission, launches an authorized activity and calls the controller. It then idles
 * the loopers before it reads the page's last script or queries the provider.
 */
package com.ixtania.android.sdk

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract
import com.ixtania.android.med.app.AppStart
import com.ixtania.android.med.app.CaActivity
import com.ixtania.android.sdk.util.CaCalendarUtil
import com.ixtania.android.sdk.util.CaConstants
import com.ixtania.android.stubs.CalendarProviderStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream

@RunWith(RobolectricTestRunner::class)
class CalendarTest {

    /**
     * Lines are joined with CRLF as ICS expects. The escaped comma in LOCATION and the indented
     * continuation of DESCRIPTION exercise unescaping and line unfolding. The second event gives a
     * local time with a TZID instead of a UTC time.
     */
    private val ics = """
        BEGIN:VCALENDAR
        BEGIN:VEVENT
        SUMMARY:Sprechstunde Kardiologie
        DTSTART:20270112T083000Z
        DTEND:20270112T090000Z
        LOCATION:Spital\, Haus B
        DESCRIPTION:Bitte Versichertenkarte
          mitbringen
        END:VEVENT
        BEGIN:VEVENT
        SUMMARY:Nachkontrolle
        DTSTART;TZID=Europe/Zurich:20270701T140000
        DTEND;TZID=Europe/Zurich:20270701T143000
        END:VEVENT
        END:VCALENDAR
    """.trimIndent().replace("\n", "\r\n")

    @Before
    fun deviceCalendar() {
        // The device's calendar provider, with one calendar on it.
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, CalendarContract.AUTHORITY)
        // The tests expect this calendar to come back with id 1, both as the listed key and as the
        // CALENDAR_ID of written events.
        RuntimeEnvironment.getApplication().contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Privat")
            put(CalendarContract.Calendars.OWNER_ACCOUNT, "patient@example.org")
            put(CalendarContract.Calendars.ACCOUNT_NAME, "patient@example.org")
        })
    }

    /**
     * Grants both permissions on the shadow application; tests that skip it see the controller
     * request them instead.
     */
    private fun grantCalendar() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

    private fun events(activity: CaActivity): List<ContentValues> {
        // Queries every event with no selection; the non-null assertion fails the test if the
        // provider returns no cursor.
        val cursor = activity.contentResolver.query(CalendarContract.Events.CONTENT_URI, null, null, null, null)!!
        // generateSequence stops at the first null, which comes once moveToNext runs past the last
        // row; each row is copied into its own ContentValues.
        return generateSequence { if (cursor.moveToNext()) ContentValues().also { android.database.DatabaseUtils.cursorRowToContentValues(cursor, it) } else null }.toList()
    }

    @Test
    fun calendarsReachPage() {
        grantCalendar()
        val activity = AppStart.launchAuthorized()
        AppStart.controller(activity).getCalendars()
        AppStart.idle()
        // The key is the calendar id as a string; the name and owner come from the calendar
        // inserted in the setup.
        assertEquals("caOnCalendars([{\"key\":\"1\",\"name\":\"Privat\",\"owner\":\"patient@example.org\"}])", AppStart.shadowWebView(activity).lastEvaluatedJavascript)
    }

    /** A device whose one calendar is local: no owner account and no display name. */
    class LocalCalendarProvider : ContentProvider() {
        /**
         * Every cursor handed out is kept, so the test can later check that all of them were
         * closed.
         */
        val cursors = mutableListOf<Cursor>()
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
            MatrixCursor(projection).apply { addRow(arrayOf(7, null, null, "local")) }.also { cursors += it }
        override fun getType(uri: Uri): String? = null
        /**
         * Writes are ignored; this provider only serves the listing test.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    }

    @Test
    fun localCalendarIsListedAndNoCursorStaysOpen() {
        grantCalendar()
        // Takes over the calendar authority from the stub registered in the setup, for this test
        // only.
        val provider = Robolectric.setupContentProvider(LocalCalendarProvider::class.java, CalendarContract.AUTHORITY)
        val activity = AppStart.launchAuthorized()
        AppStart.controller(activity).getCalendars()
        AppStart.idle()
        // The null owner and name are left out of the JSON, not written as null, leaving only the
        // key from id 7.
        assertEquals("caOnCalendars([{\"key\":\"7\"}])", AppStart.shadowWebView(activity).lastEvaluatedJavascript)
        // A listed calendar can go into an intent or a bundle.
        ObjectOutputStream(ByteArrayOutputStream()).writeObject(CaCalendarUtil(activity).getCalendars()!!.single())
        // isNotEmpty keeps the check from passing vacuously when no query reached this provider.
        assertTrue(provider.cursors.isNotEmpty() && provider.cursors.all { it.isClosed })
    }

    @Test
    fun calendarsFollowTheGrant() {
        // Nothing is granted here, so asking for calendars first triggers the permission request
        // with the read-write request code.
        val activity = AppStart.launchAuthorized()
        AppStart.controller(activity).getCalendars()
        AppStart.idle()
        assertEquals(CaConstants.PERMISSION_READ_WRITE_CALENDAR, shadowOf(activity).lastRequestedPermission.requestCode)
        grantCalendar()
        val permissions = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // Feeds the grant result back by hand, as the permission dialog would; the pending
        // calendar listing then goes on and reaches the page.
        activity.onRequestPermissionsResult(CaConstants.PERMISSION_READ_WRITE_CALENDAR, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        AppStart.idle()
        assertEquals(true, AppStart.shadowWebView(activity).lastEvaluatedJavascript.startsWith("caOnCalendars([{\"key\":\"1\""))
    }

    @Test
    fun icsEventsAreWrittenIntoFirstCalendar() {
        grantCalendar()
        val activity = AppStart.launchAuthorized()
        AppStart.controller(activity).writeIcsToCalendar(ics)
        AppStart.idle()

        val events = events(activity)
        // One row per VEVENT, in file order.
        assertEquals(2, events.size)
        val first = events[0]
        // No calendar is named, so the events go into the first calendar, id 1.
        assertEquals(1L, first.getAsLong(CalendarContract.Events.CALENDAR_ID))
        assertEquals("Sprechstunde Kardiologie", first.getAsString(CalendarContract.Events.TITLE))
        assertEquals("Spital, Haus B", first.getAsString(CalendarContract.Events.EVENT_LOCATION))
        assertEquals("Bitte Versichertenkarte mitbringen", first.getAsString(CalendarContract.Events.DESCRIPTION))
        // DTSTART 20270112T083000Z as epoch milliseconds; DTEND is half an hour later, 1800000 ms
        // more, giving 1799744400000.
        assertEquals(1799742600000L, first.getAsLong(CalendarContract.Events.DTSTART))
        assertEquals(1799744400000L, first.getAsLong(CalendarContract.Events.DTEND))
        // A trailing Z maps to the UTC time zone.
        assertEquals("UTC", first.getAsString(CalendarContract.Events.EVENT_TIMEZONE))

        val second = events[1]
        assertEquals("Nachkontrolle", second.getAsString(CalendarContract.Events.TITLE))
        // 14:00 summer time in Zurich is 12:00 UTC.
        assertEquals(1814443200000L, second.getAsLong(CalendarContract.Events.DTSTART))
        // The TZID is kept as the event's time zone.
        assertEquals("Europe/Zurich", second.getAsString(CalendarContract.Events.EVENT_TIMEZONE))
        // With no LOCATION line, the column stays null rather than an empty string.
        assertNull(second.getAsString(CalendarContract.Events.EVENT_LOCATION))
    }

    @Test
    fun nothingIsWrittenWithoutPermission() {
        val activity = AppStart.launchAuthorized()
        AppStart.controller(activity).writeIcsToCalendar(ics)
        AppStart.idle()
        assertEquals(CaConstants.PERMISSION_READ_WRITE_CALENDAR, shadowOf(activity).lastRequestedPermission.requestCode)
        // With both permissions denied, the pending ICS write is dropped, so the provider holds no
        // event rows.
        activity.onRequestPermissionsResult(CaConstants.PERMISSION_READ_WRITE_CALENDAR, arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR), intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        AppStart.idle()
        assertEquals(0, events(activity).size)
    }
}

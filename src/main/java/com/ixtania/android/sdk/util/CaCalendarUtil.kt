/*
 * Lists the device's calendars through the calendar content provider and imports iCalendar text as
 * events. getCalendars queries the Calendars table and wraps each row as a CUCalendar.
 * writeIcsToCalendar needs both calendar permissions, checked through getUri, and takes the first
 * calendar's id. It then walks the unfolded text line by line, collecting ContentValues between
 * BEGIN:VEVENT and END:VEVENT and inserting one event at each END. getIcsTimeZone and getIcsTime
 * turn DTSTART and DTEND values into epoch milliseconds in the matching zone.
 */
package com.ixtania.android.sdk.util

import android.Manifest
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the calendars available on the device.
 */
class CaCalendarUtil(c: Context) {

    companion object {
        private val TAG = CUCalendar::class.java.simpleName
        const val SCHEMA_VERANSTALTUNG_ID = "veranstaltungId"
        const val SCHEMA_TERMIN_ID = "terminId"
        const val SCHEMA_TRENNZEICHEN = "://"

        /**
         * getCalendars reads columns by position, so its indexes 0 to 2 depend on this order.
         */
        private val PROJECTION = arrayOf(
            CalendarContract.Calendars._ID,          // 0
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 1
            CalendarContract.Calendars.OWNER_ACCOUNT,// 2
            CalendarContract.Calendars.ACCOUNT_NAME  // 3
        )
    }

    private val context: Context
    private val contentResolver: ContentResolver

    /**
     * Keeps the given Context and its ContentResolver for every later query, permission check and
     * insert.
     */
    init {
        CaLogging.log(TAG, TLL.DEBUG, "new $TAG")
        context = c
        contentResolver = context.contentResolver
    }

    fun getCalendars(): List<CUCalendar>? {
        CaLogging.log(TAG, TLL.DEBUG, "getCalendars")
        // A null cursor from the provider gives null, while a table with no rows gives an empty
        // list.
        val cursor = getCursor() ?: return null
        val returnVal = mutableListOf<CUCalendar>()

        // read all the calendars
        for (i in 0 until cursor.count) {
            cursor.moveToPosition(i)
            val calId = cursor.getInt(0)
            val titel =
                cursor.getString(1)
            val owner = cursor.getString(2)

            val cucalendar = CUCalendar(calId, titel, owner)
            returnVal.add(cucalendar)
            CaLogging.log(TAG, TLL.DEBUG, cucalendar.toString())
        }
        cursor.close()
        return returnVal
    }

    private fun getCursor(): Cursor? {
        CaLogging.log(TAG, TLL.DEBUG, "getCursor")
        val builder = CalendarContract.Calendars.CONTENT_URI.buildUpon()
        return contentResolver.query(builder.build(), PROJECTION, null, null, null)
    }

    /**
     * Checks whether both read and write calendar permissions are granted.
     */
    fun isPermissionGranted(): Boolean {
        val isPermissionGranted = ContextCompat.checkSelfPermission(
            context.applicationContext,
            Manifest.permission.READ_CALENDAR
        ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(

                    context.applicationContext,
                    Manifest.permission.WRITE_CALENDAR
                ) == PackageManager.PERMISSION_GRANTED
        CaLogging.log(TAG, TLL.DEBUG, "isPermissionGranted: $isPermissionGranted")
        return isPermissionGranted
    }

    /**
     * Gives the Calendars URI only when both permissions are granted; writeIcsToCalendar uses it
     * just as that gate.
     */
    private fun getUri(): Uri? {
        if (!isPermissionGranted()) return null
        val builder = CalendarContract.Calendars.CONTENT_URI.buildUpon()
        CaLogging.log(TAG, TLL.DEBUG, builder.build().toString()) // content://com.android.calendar/calendars
        return builder.build()
    }

    /**
     * Writes each VEVENT of the iCalendar text [obj] into the first calendar. Nothing is written
     * without both calendar permissions.
     */
    fun writeIcsToCalendar(obj: String) {
        CaLogging.log(TAG, TLL.DEBUG, "writeIcsToCalendar")
        if (getUri() == null) return
        try {
            // Events always go to the first calendar the provider returns; with no calendar, or a
            // null result, nothing is written.
            val calendarId = getCalendars()?.firstOrNull()?.key ?: return
            var event: ContentValues? = null
            // A line that starts with a space or tab continues the one before it.
            for (line in obj.replace("\r\n", "\n").replace(Regex("\n[ \t]"), "").split("\n")) {
                // The property name ends at the first colon or semicolon, so
                // "DTSTART;TZID=Europe/Paris:..." gives DTSTART; the root locale keeps uppercasing
                // the same on every device.
                val name = line.substringBefore(':').substringBefore(';').uppercase(Locale.ROOT)
                // The value is everything after the first colon, empty if there is none; the
                // escapes \n, \, and \; turn back into a newline, a comma and a semicolon.
                val value = line.substringAfter(':', "").replace("\\n", "\n").replace("\\,", ",").replace("\\;", ";")
                when {
                    // A new event starts with the calendar id and the device's zone, which a later
                    // DTSTART or DTEND replaces; a second BEGIN before an END drops the unsaved
                    // values.
                    line.trim() == "BEGIN:VEVENT" -> event = ContentValues().apply {
                        put(CalendarContract.Events.CALENDAR_ID, calendarId)
                        put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
                    }
                    line.trim() == "END:VEVENT" -> {
                        // Inserts only if a BEGIN came first; an END without one does nothing.
                        event?.let { contentResolver.insert(CalendarContract.Events.CONTENT_URI, it) }
                        event = null
                    }
                    // Lines outside a VEVENT, such as the VCALENDAR header, are skipped, and any
                    // property other than the four below is ignored.
                    event == null -> {}
                    name == "SUMMARY" -> event.put(CalendarContract.Events.TITLE, value)
                    name == "LOCATION" -> event.put(CalendarContract.Events.EVENT_LOCATION, value)
                    name == "DESCRIPTION" -> event.put(CalendarContract.Events.DESCRIPTION, value)
                    name == "DTSTART" || name == "DTEND" -> {
                        val zone = getIcsTimeZone(line)
                        // A DTEND ending in Z is parsed in UTC and also sets the event's zone to
                        // UTC, so the zone of whichever time line comes last is the one stored.
                        event.put(if (name == "DTSTART") CalendarContract.Events.DTSTART else CalendarContract.Events.DTEND, getIcsTime(value.trim(), zone))
                        event.put(CalendarContract.Events.EVENT_TIMEZONE, zone.id)
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure, such as a time that does not parse, stops the import and is logged;
            // events inserted before it stay.
            CaLogging.logException(e)
        }
    }

    /**
     * UTC for a time that ends in Z, the zone of a TZID parameter, else the device's zone.
     */
    private fun getIcsTimeZone(line: String): TimeZone {
        // Checked first, so a trailing Z wins even when a TZID parameter is present.
        if (line.trim().endsWith("Z")) return TimeZone.getTimeZone("UTC")
        // The TZID runs up to the next semicolon or colon; TimeZone.getTimeZone gives GMT for an
        // id it does not recognise.
        val tzid = Regex(";TZID=([^;:]+)").find(line)?.groupValues?.get(1)
        return if (tzid != null) TimeZone.getTimeZone(tzid) else TimeZone.getDefault()
    }

    private fun getIcsTime(value: String, zone: TimeZone): Long {
        // The pattern needs both date and time, so a date-only value fails to parse and ends the
        // import through the caller's catch.
        val format = SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ROOT)
        format.timeZone = zone
        // Z is removed because the pattern has no zone field; the UTC zone is already set by
        // getIcsTimeZone.
        return format.parse(value.removeSuffix("Z"))!!.time
    }

    /**
     * A nested class, so an instance holds no reference to a CaCalendarUtil and its Context. A
     * local calendar may have no display name or owner.
     */
    class CUCalendar(var key: Int, var name: String?, var owner: String?) : Serializable {
        override fun toString(): String {
            return "calendarId: $key" +
                    ", titel: $name" +
                    ", owner: $owner"
        }

        /**
         * key is stored as a string, and JSONObject.put with a null name or owner leaves that key
         * out.
         */
        @Throws(JSONException::class)
        fun toJSONObject(): JSONObject {
            val jsonObject = JSONObject()
            jsonObject.put("key", key.toString())
            jsonObject.put("name", name)
            jsonObject.put("owner", owner)
            return jsonObject
        }
    }
}

/*
 * Provides date and time helpers built on java.util.Calendar in the device's default time zone.
 * These cover parsing and formatting with a fixed "yyyy-MM-dd HH:mm:ss" pattern, hand-built
 * zero-padded German strings, single fields taken from Unix times, synthetic day and minute
 * counters, and a stopwatch. The Unix-time inputs differ in unit: getDateStringFromUnixzeit and
 * getAnkunftszeitFromNow take seconds, while getCalendarFromUnixzeit and the day, month, year,
 * hour and minute getters built on it take milliseconds. The stopwatch starts at construction or
 * at setzeZeitstopStart and is read through vergangeneZeitMS.
 */
package com.ixtania.android.sdk.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

public class CaZeit {
    /**
     * Each instance owns one SimpleDateFormat, and SimpleDateFormat is not thread-safe, so one
     * instance should not parse or format from several threads at once.
     */
    private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY)
    private var zeitstopStartMS: Long = 0
    private var zeitstopEndeMS: Long = 0
    private var vergangeneZeit: Long = 0
    private var apppausedStartMS: Long = 0
    private var apppausedEndeMS: Long = 0
    private var apppausedZeit: Long = 0

    /**
     * Starts the stopwatch at the moment of construction.
     */
    public constructor() {
        zeitstopStartMS = aktuelleUnixzeitMS
        zeitstopEndeMS = aktuelleUnixzeitMS
        apppausedStartMS = aktuelleUnixzeitMS
        apppausedEndeMS = aktuelleUnixzeitMS
    }

    // Konstruktor, der alle Startzeiten um verschiebungMS in die Vergangenheit verschiebt
    public constructor(verschiebungMS: Long) {
        // Moving the start back by verschiebungMS makes the first vergangeneZeitMS read include
        // that offset; each line reads the clock again.
        zeitstopStartMS = aktuelleUnixzeitMS - verschiebungMS
        zeitstopEndeMS = aktuelleUnixzeitMS - verschiebungMS
        apppausedStartMS = aktuelleUnixzeitMS - verschiebungMS
        apppausedEndeMS = aktuelleUnixzeitMS - verschiebungMS
    }

    fun getCalendarFromString(zeit: String?): Calendar? {
        try {
            val kalender = Calendar.getInstance()
            // A null argument makes the !! throw, and the throw is caught just like an unparseable
            // string, so both cases return null.
            kalender.time = formatter.parse(zeit!!)
            return kalender
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Builds "HH:mm dd.MM.yyyy" with leading zeros; hour 9 and minute 5 give "09:05".
     * Calendar.MONTH is counted from zero, hence the +1. The year is not padded.
     */
    fun getStringFromCalendarGerman(calendar: Calendar): String {
        var s = ""
        s += if (calendar.get(Calendar.HOUR_OF_DAY) < 10) "0" + calendar.get(Calendar.HOUR_OF_DAY) else "" + calendar.get(
            Calendar.HOUR_OF_DAY
        )
        s += ":"
        s += if (calendar.get(Calendar.MINUTE) < 10) "0" + calendar.get(Calendar.MINUTE) else "" + calendar.get(
            Calendar.MINUTE
        )
        s += " "
        s += if (calendar.get(Calendar.DAY_OF_MONTH) < 10) "0" + calendar.get(Calendar.DAY_OF_MONTH) else "" + calendar.get(
            Calendar.DAY_OF_MONTH
        )
        s += "."
        s += if ((calendar.get(Calendar.MONTH) + 1) < 10) "0" + (calendar.get(Calendar.MONTH) + 1) else "" + (calendar.get(
            Calendar.MONTH
        ) + 1)
        s += "."
        s += calendar.get(Calendar.YEAR)
        return s
    }

    /**
     * Builds "HH:mm" in the same zero-padded way, so 14:07 stays "14:07" and 7:03 becomes "07:03".
     */
    fun getTimeStringFromCalendar(calendar: Calendar): String {
        var s = ""
        s += if (calendar.get(Calendar.HOUR_OF_DAY) < 10) "0" + calendar.get(Calendar.HOUR_OF_DAY) else "" + calendar.get(
            Calendar.HOUR_OF_DAY
        )
        s += ":"
        s += if (calendar.get(Calendar.MINUTE) < 10) "0" + calendar.get(Calendar.MINUTE) else "" + calendar.get(
            Calendar.MINUTE
        )
        return s
    }

    /**
     * Builds "dd.MM.yyyy", adding one to the month counted from zero, so MONTH 0 prints as "01".
     */
    fun getDateStringFromCalendar(calendar: Calendar): String {
        var s = ""
        s += if (calendar.get(Calendar.DAY_OF_MONTH) < 10) "0" + calendar.get(Calendar.DAY_OF_MONTH) else "" + calendar.get(
            Calendar.DAY_OF_MONTH
        )
        s += "."
        s += if ((calendar.get(Calendar.MONTH) + 1) < 10) "0" + (calendar.get(Calendar.MONTH) + 1) else "" + (calendar.get(
            Calendar.MONTH
        ) + 1)
        s += "."
        s += calendar.get(Calendar.YEAR)
        return s
    }

    /**
     * Returns null instead of throwing if formatting fails.
     */
    fun getStringFromCalendar(calendar: Calendar): String? {
        try {
            return formatter.format(calendar.time)
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Takes seconds from now. The formatted string has the date in indices 0 to 9 and a space at
     * index 10, so substring(10, 16) returns " HH:mm" with a leading space.
     */
    fun getAnkunftszeitFromNow(sekundenBisAnkunft: Long): String {
        return getDateStringFromUnixzeit(aktuelleUnixzeit + sekundenBisAnkunft).substring(
            10,
            16
        )
    }

    fun getDateStringFromUnixzeit(unixzeit: Long): String {
        val calendar = getCalendar()
        // This method takes seconds and multiplies by 1000, unlike getCalendarFromUnixzeit.
        calendar.timeInMillis = unixzeit * 1000
        return formatter.format(calendar.time)
    }

    fun getDayFromUnixzeit(unixzeit: Long): Int {
        val calendar = getCalendarFromUnixzeit(unixzeit)
        return calendar.get(Calendar.DAY_OF_MONTH)
    }

    fun getMonthFromUnixzeit(unixzeit: Long): Int {
        val calendar = getCalendarFromUnixzeit(unixzeit)
        // The month is counted from zero: 0 means Januar and 11 means Dezember.
        return calendar.get(Calendar.MONTH)
    }

    fun getMonthStringFromUnixzeit(unixzeit: Long): String {
        val month = getMonthFromUnixzeit(unixzeit)
        var month_string = " - "
        // Maps the month counted from zero to a German name; any other value keeps " - ".
        if (month == 0) month_string = "Januar"
        else if (month == 1) month_string = "Februar"
        else if (month == 2) month_string = "März"
        else if (month == 3) month_string = "April"
        else if (month == 4) month_string = "Mai"
        else if (month == 5) month_string = "Juni"
        else if (month == 6) month_string = "Juli"
        else if (month == 7) month_string = "August"
        else if (month == 8) month_string = "September"
        else if (month == 9) month_string = "Oktober"
        else if (month == 10) month_string = "November"
        else if (month == 11) month_string = "Dezember"
        return month_string
    }

    fun getYearFromUnixzeit(unixzeit: Long): Int {
        val calendar = getCalendarFromUnixzeit(unixzeit)
        return calendar.get(Calendar.YEAR)
    }

    fun getHourFromUnixzeit(unixzeit: Long): Int {
        // Prints the time zone to standard output and builds a second Calendar for the actual
        // hour.
        println("TimeZone: " + getCalendarFromUnixzeit(unixzeit).timeZone)
        return getCalendarFromUnixzeit(unixzeit).get(Calendar.HOUR_OF_DAY)
    }

    fun getHourStringFromUnixzeit(unixzeit: Long): String {
        val hour = getHourFromUnixzeit(unixzeit)
        // Pads to two digits, so 7 becomes "07" and 17 stays "17".
        return if (hour < 10) "0$hour" else hour.toString()
    }

    fun getMinutesFromUnixzeit(unixzeit: Long): Int {
        return getCalendarFromUnixzeit(unixzeit).get(Calendar.MINUTE)
    }

    fun getMinutesStringFromUnixzeit(unixzeit: Long): String {
        val min = getMinutesFromUnixzeit(unixzeit)
        return if (min < 10) "0$min" else min.toString()
    }

    /**
     * The argument is used directly as milliseconds; passing Unix seconds lands within the first
     * weeks of 1970.
     */
    fun getCalendarFromUnixzeit(unixzeit: Long): Calendar {
        val calendar = getCalendar()
        calendar.timeInMillis = unixzeit
        return calendar
    }

    /**
     * Whole seconds, rounded down by integer division.
     */
    val aktuelleUnixzeit: Long
        get() = aktuelleUnixzeitMS / 1000

    /**
     * Minute of the day, from 0 to 1439; 18:30 gives 18*60+30 = 1110.
     */
    val aktuelleMin: Int
        get() = getCalendar().get(Calendar.HOUR_OF_DAY) * 60 + getCalendar().get(Calendar.MINUTE)

    val aktuelleStunde: Int
        get() = getCalendar().get(Calendar.HOUR_OF_DAY)

    fun getCalendar(): Calendar {
        return Calendar.getInstance()
    }

    val year: Int
        get() = getCalendar().get(Calendar.YEAR)

    /**
     * Both bounds are inclusive and compare whole hours, so 18:59 counts as day and 19:00 as
     * night, while 7:00 is day and 6:59 is night.
     */
    fun isDay(): Boolean {
        val tagBeginn = nachtTagGrenze
        val tagEnde = tagNachtGrenze
        return getCalendar().get(Calendar.HOUR_OF_DAY) >= tagBeginn && getCalendar().get(Calendar.HOUR_OF_DAY) <= tagEnde
    }

    val month: Int
        get() = getCalendar().get(Calendar.MONTH)

    val dayOfMonth: Int
        get() = getCalendar().get(Calendar.DAY_OF_MONTH)

    val dayOfWeek: Int
        get() = getCalendar().get(Calendar.DAY_OF_WEEK)

    // absolute Tageszähler
    val absoluteDay: Int
        get() = (year * 12 + month) * 31 + dayOfMonth

    /**
     * Combines the day counter with the hour and minute. Year Y yields about Y*372*1440 =
     * Y*535,680 minutes, which stays below Int.MAX_VALUE only while Y is under about 4,008.
     */
    fun dateTime2absoluteMinute(jahr: Int, monat: Int, tag: Int, stunde: Int, minute: Int): Int {
        return ((date2absoluteDay(jahr, monat, tag) * 24 + stunde) * 60 + minute)
    }

    // absoluter Minutenzähler
    val absoluteMinute: Int
        get() = absoluteDay * 24 * 60 + aktuelleMin

    /**
     * Here monat is 1 to 12, whereas absoluteDay uses Calendar.MONTH, which is 0 to 11, so the two
     * agree only if the caller passes the month plus one.
     */
    fun date2absoluteDay(jahr: Int, monat: Int, tag: Int): Int {
        // Every month counts as 31 days, so the counter rises with the date, but differences are
        // not true day counts: day 28 of month 2 to day 1 of month 3 gives (…+2)*31+1 minus
        // (…+1)*31+28 = 4.
        return ((jahr * 12 + (monat - 1)) * 31 + tag)
    }

    val aktuelleUnixzeitMS: Long
        get() = getCalendar().timeInMillis

    /**
     * Restarts the stopwatch; the next vergangeneZeitMS read measures from here.
     */
    fun setzeZeitstopStart() {
        zeitstopStartMS = aktuelleUnixzeitMS
    }

    /**
     * Each read stamps the end time and recomputes the span from the unchanged start, so repeated
     * reads keep growing.
     */
    val vergangeneZeitMS: Long
        get() {
            zeitstopEndeMS = aktuelleUnixzeitMS
            vergangeneZeit = zeitstopEndeMS - zeitstopStartMS
            return vergangeneZeit
        }

    // In Sekunden, abgerundet
    val vergangeneZeitS: Long
        get() = vergangeneZeitMS / 1000

    /**
     * These are the hour bounds that isDay uses, with both ends inclusive.
     */
    companion object {
        // Konstanten:
        const val nachtTagGrenze = 7
        const val tagNachtGrenze = 18
    }

}

/*
 * Covers small helpers one by one under Robolectric: the custom-tab action receiver's toasts, the
 * NFC activity and the availability check, the web view's accessibility delegate, the date
 * formatting class and the special-character conversions. The tests share no state; each builds
 * what it needs from the application Robolectric provides.
 */
package com.ixtania.android.sdk

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.view.accessibility.AccessibilityNodeInfo
import com.ixtania.android.med.app.AppStart
import com.ixtania.android.sdk.browser.CaCustomTabActionBroadcastReceiver
import com.ixtania.android.sdk.modules.nfc.CaNfcActivity
import com.ixtania.android.sdk.modules.nfc.CaNfcUtil
import com.ixtania.android.sdk.util.CaSonderzeichen
import com.ixtania.android.sdk.util.CaZeit
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    @Test
    fun customTabActionsAreToastedByTheirSource() {
        val context = RuntimeEnvironment.getApplication()
        val receiver = CaCustomTabActionBroadcastReceiver()
        val url = Uri.parse("https://app.example/termin")
        // An intent with neither a URL nor a source extra shows no toast at all.
        receiver.onReceive(context, Intent(Intent.ACTION_VIEW))
        assertNull(ShadowToast.getLatestToast())

        val expected = mapOf(CaCustomTabActionBroadcastReceiver.ACTION_ACTION_BUTTON to "ACTION", CaCustomTabActionBroadcastReceiver.ACTION_MENU_ITEM to "MENU",
            CaCustomTabActionBroadcastReceiver.ACTION_TOOLBAR to "TOOLBAR", 7 to "WUDDEL")
        for ((source, text) in expected) {
            receiver.onReceive(context, Intent(Intent.ACTION_VIEW, url).putExtra(CaCustomTabActionBroadcastReceiver.KEY_ACTION_SOURCE, source))
            // getTextOfLatestToast reads only the newest toast, so each loop pass checks the toast
            // raised by its own intent.
            assertEquals(text, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun nfcActivityReadsNdefMessages() {
        val activity = Robolectric.buildActivity(CaNfcActivity::class.java).setup()
        val message = NdefMessage(NdefRecord.createUri("https://app.example/nfc/7"))
        // The NDEF message travels in the extras array, as the NFC stack delivers it. The activity
        // must keep running after it reads the message.
        activity.newIntent(Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(message)))
        assertFalse(activity.get().isFinishing)
    }

    @Test
    fun nfcIsAvailableOnlyWithItsHardware() {
        val context = RuntimeEnvironment.getApplication()
        ShadowNfcAdapter.setNfcHardwareExists(false)
        assertFalse(CaNfcUtil.isNFCAvailable(context))
        ShadowNfcAdapter.setNfcHardwareExists(true)
        // Both the adapter's hardware flag and the package manager's NFC feature are set before
        // the positive check.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        assertTrue(CaNfcUtil.isNFCAvailable(context))
    }

    @Test
    fun webViewReportsItsEnabledStateToAccessibility() {
        val activity = AppStart.launch().get()
        val webView = AppStart.webView(activity)
        assertTrue(webView.accessibilityDelegate is CaControllerAccessibilityDelegate)
        webView.isEnabled = false
        val info = AccessibilityNodeInfo.obtain()
        // The delegate fills the node info, so disabling the view must show up as a disabled node.
        webView.onInitializeAccessibilityNodeInfo(info)
        assertFalse(info.isEnabled)
    }

    @Test
    fun zeitFormatsAndParses() {
        val zeit = CaZeit()
        // Calendar.set leaves milliseconds at the current time's value, which is why the
        // round-trip check below compares whole seconds.
        val calendar = Calendar.getInstance().apply { set(2027, Calendar.MARCH, 5, 8, 7, 9) }
        assertEquals("2027-03-05 08:07:09", zeit.getStringFromCalendar(calendar))
        // German form with the time first: hour:minute, then day.month.year.
        assertEquals("08:07 05.03.2027", zeit.getStringFromCalendarGerman(calendar))
        assertEquals("05.03.2027", zeit.getDateStringFromCalendar(calendar))
        // Month names come out in German.
        assertEquals("März", zeit.getMonthStringFromUnixzeit(calendar.timeInMillis))
        assertEquals(calendar.timeInMillis / 1000, zeit.getCalendarFromString("2027-03-05 08:07:09")!!.timeInMillis / 1000)
        // A string in a different format gives null instead of throwing.
        assertNull(zeit.getCalendarFromString("05.03.2027"))
    }

    @Test
    fun sonderzeichenAreConverted() {
        // The input is trimmed and lowercased, umlauts are spelled out (ü to ue, ß to ss), and
        // spaces become underscores.
        assertEquals("zuerich_strasse_1", CaSonderzeichen.bereinigen("  Zürich Straße 1 "))
        assertEquals("Creme brulee", CaSonderzeichen.unaccentify("Crème brûlée"))
        val wire = CaSonderzeichen.convertStringToUTF("Zürich")!!
        // The UTF-8 bytes of ü read back as two Latin-1 characters; convertUTF8ToString reverses
        // this.
        assertEquals("ZÃ¼rich", wire)
        assertEquals("Zürich", CaSonderzeichen.convertUTF8ToString(wire))
    }
}

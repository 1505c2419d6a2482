/*
 * Receives broadcasts from a custom tab's action button, menu item or toolbar and shows a short
 * toast naming which one was used. The source is read from the KEY_ACTION_SOURCE int extra, and
 * the page URL only has to be present; it is logged.
 */
package com.ixtania.android.sdk.browser

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.ixtania.android.sdk.util.CaLogging
import com.ixtania.android.sdk.util.TLL

class CaCustomTabActionBroadcastReceiver: BroadcastReceiver() {

    override fun onReceive (context: Context, intent: Intent) {
        CaLogging.log(TAG, TLL.DEBUG,"onReceive")
        val dataString: String? = intent.dataString
        // Without a data URI no toast is shown. A missing extra gives -1, which falls to the else
        // branch.
        dataString?.let {
            val actionId: Int = intent.getIntExtra(KEY_ACTION_SOURCE, -1)
            Toast.makeText(context, getToastText(context, actionId, it), Toast.LENGTH_SHORT).show()
        }
    }

    private fun getToastText(context: Context, actionId: Int, url: String): String {
        CaLogging.log(TAG, TLL.DEBUG,"getToastText: $url")
        return when (actionId) {
            ACTION_ACTION_BUTTON -> "ACTION"
            ACTION_MENU_ITEM -> "MENU"
            ACTION_TOOLBAR -> "TOOLBAR"
            else -> {
                "WUDDEL"
            }
        }
    }

    companion object {
        private const val TAG = "CaCustomTabActionBroadcastReceiver"

        const val KEY_ACTION_SOURCE = "org.chromium.customtabsdemos.ACTION_SOURCE"
        const val ACTION_ACTION_BUTTON = 1
        const val ACTION_MENU_ITEM = 2
        const val ACTION_TOOLBAR = 3
    }
}

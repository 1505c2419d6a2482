/*
 * Wraps the default View.AccessibilityDelegate behaviour and logs each callback under
 * CaController's tag at DEBUG level. Attached to a view with setAccessibilityDelegate, it traces
 * how accessibility services query and drive that view. Every override calls super, so default
 * behaviour is kept. The only change is in the node info, which reports the host view's own
 * enabled state.
 */
package com.ixtania.android.sdk

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.ixtania.android.sdk.util.CaLogging
import com.ixtania.android.sdk.util.TLL

class CaControllerAccessibilityDelegate(): View.AccessibilityDelegate() {

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        CaLogging.log(CaController.TAG, TLL.DEBUG,"onInitializeAccessibilityNodeInfo")
        super.onInitializeAccessibilityNodeInfo(host, info)
        // Report the host view's own enabled state
        info.isEnabled = host.isEnabled
    }

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        CaLogging.log(CaController.TAG, TLL.DEBUG,"onPopulateAccessibilityEvent")
        super.onPopulateAccessibilityEvent(host, event)
    }

    override fun sendAccessibilityEvent(host: View, eventType: Int) {
        CaLogging.log(CaController.TAG, TLL.DEBUG,"sendAccessibilityEvent")
        super.sendAccessibilityEvent(host, eventType)
    }

    override fun sendAccessibilityEventUnchecked(host: View, event: AccessibilityEvent) {
        CaLogging.log(CaController.TAG, TLL.DEBUG,"sendAccessibilityEventUnchecked")
        super.sendAccessibilityEventUnchecked(host, event)
    }

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        CaLogging.log(CaController.TAG, TLL.DEBUG,"performAccessibilityAction")
        // Returning super's result means actions are handled exactly as without this delegate.
        return super.performAccessibilityAction(host, action, args)
    }

}

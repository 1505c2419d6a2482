/*
 * Holds shared constants: background and foreground scan periods and sleep values, string keys for
 * stored settings, status, location and push data, and request codes for permission requests, each
 * a different number from 100 to 104 so a result can be matched to its request.
 */
package com.ixtania.android.sdk.util

object CaConstants {

    const val BACKGROUND_SCAN_PERIOD: Long = 1500
    const val BACKGROUND_SLEEP_BETWEEN_SCANS: Long = 0
    const val FOREGROUND_SCAN_PERIOD = 500L
    const val FOREGROUND_SLEEP_BETWEEN_SCANS = 0L

    const val APP_START_COUNTER = "appStartCounter"
    const val WEBAPPVERSION = "WebAppVersion"

    const val STATUS = "status"
    const val CLEAR_CACHE = "clearCache"

    // Permissions
    const val PERMISSION_ACCESS_FINE_LOCATION = 100
    const val PERMISSION_BLUETOOTH_SCAN = 101
    const val PERMISSION_READ_WRITE_CALENDAR = 102
    const val PERMISSION_CAMERA = 103
    const val REQUEST_CODE_PERMISSION_CAMERA_AND_FILE = 104

    const val LOCATION_Z_INDEX = "level"
    const val LOCATION_TIME_ELAPSED = "timeElapsed"
    const val LOCATION_HOMOGENEOUS_LEVEL = "errorLevel"

    const val PUSH_ENABLED = "permissionPush"
    const val PUSH_NOTIFICATION_JSON = "dataJson"

    const val LAST_SDK_AUTHORISATION = "lastSdkAuthorisation"
}

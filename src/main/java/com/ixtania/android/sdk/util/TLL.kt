/*
 * Defines the log levels, from VERBOSE to ERROR, that are passed to CaLogging.log.
 */
package com.ixtania.android.sdk.util

enum class TLL {
    VERBOSE, DEBUG, WARNING, ERROR
}

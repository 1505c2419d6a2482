/*
 * Declares four sound status values; each ordinal follows the declaration order.
 */
package com.ixtania.android.sdk.enums

enum class CaSoundStatus {
	DEAKTIVIERT,
	AKTIVIERT,
	NICHT_VERFUEGBAR,
	UNBEKANNT
}

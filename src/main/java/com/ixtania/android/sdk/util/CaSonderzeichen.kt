/*
 * Normalizes text that holds German umlauts and accented Latin letters. bereinigen builds an
 * identifier-like key through ersetzeUmlaute, lowercasing and character filtering, while
 * unaccentify maps accented letters to plain ones through a table built at startup. Two further
 * helpers reinterpret text between UTF-8 and ISO-8859-1.
 */
package com.ixtania.android.sdk.util

import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Hilfsmethoden für Umlaute
 */
object CaSonderzeichen {
    private val DIACRITIC_CHARS = "ÀàÈèÌìÒòÙùÁáÉéÍíÓóÚúÝýÂâÊêÎîÔôÛûŶŷÃãÕõÑñÄäËëÏïÖöÜüŸÿÅåÇçŐőŰű"
    private val PLAIN_CHARS =     "AaEeIiOoUuAaEeIiOoUuYyAaEeIiOoUuYyAaOoNnAaEeIiOoUuYyAaCcOoUu"
    /**
     * Indexed by char code, it holds the plain letter for each accented one and 0 elsewhere; its
     * size covers every code in DIACRITIC_CHARS.
     */
    private val lookup = CharArray(384)

    init {
        lookup.fill(0.toChar())
        for (i in DIACRITIC_CHARS.indices) {
            lookup[DIACRITIC_CHARS[i].code] = PLAIN_CHARS[i]
        }
    }

    fun bereinigen(s: String): String {
        val ohneUmlaute = ersetzeUmlaute(s)
        val lowerCase = ohneUmlaute.lowercase(Locale.getDefault())
        val withoutWhitespace = lowerCase.trim { it <= ' ' }
        // Inner spaces survive trim and become _ here, so " Größe Ä " gives "groesse_ae".
        val regex = Regex("[^A-Za-z0-9]")
        return regex.replace(withoutWhitespace, "_")
    }

    fun ersetzeUmlaute(s: String): String {
        return s.replace("ä","ae")
            .replace("ö","oe")
            .replace("ü","ue")
            .replace("ß","ss")
            .replace("Ä","Ae")
            .replace("Ö","Oe")
            .replace("Ü","Ue")
            .replace("é", "e")
            .replace("à", "a")
    }

    fun unaccentify(s: String?): String {
        val builder = StringBuilder(s)
        for (i in 0 until builder.length) {
            // ASCII is left alone, and unmapped or out-of-table codes stay unchanged, so é becomes
            // e but ß stays ß.
            if (builder[i].code > 0x7e) {
                if (builder[i].code < lookup.size) {
                    val rep = lookup[builder[i].code]
                    if (rep > 0.toChar()) builder.setCharAt(i, rep)
                }
            }
        }
        return builder.toString()
    }

    fun convertUTF8ToString(s: String?): String? {
        var out: String? = null
        if (s != null) {
            // Treats each char as one byte, so mis-decoded text "Ã¤" (bytes C3 A4) becomes "ä";
            // convertStringToUTF does the reverse.
            val ch = s.toByteArray(StandardCharsets.ISO_8859_1)
            out = String(ch, StandardCharsets.UTF_8)
        }
        return out
    }

    fun convertStringToUTF(s: String?): String? {
        var out: String? = null
        if (s != null) {
            val ch = s.toByteArray(StandardCharsets.UTF_8)
            out = String(ch, StandardCharsets.ISO_8859_1)
        }
        return out
    }
}

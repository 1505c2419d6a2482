/*
 * Stores preference values encrypted in a backing SharedPreferences and decrypts them on read.
 * Each typed value is turned into its string form, encrypted with a password-based cipher and
 * saved Base64-encoded as a string. Every getter therefore reads a string from the delegate,
 * decrypts it and parses it back to the requested type. The manager also acts as an editor: its
 * put, remove, clear, apply and commit calls go through edit() to one cached inner Editor, which
 * encrypts values and writes them into a single delegate editor. The cipher salt comes from the
 * device's ANDROID_ID, so the stored text depends on that value.
 */
package com.ixtania.android.sdk.util

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Base64

import java.nio.charset.Charset

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.PBEParameterSpec

/**
 * delegate holds only encrypted Base64 strings; context supplies the content resolver used to read
 * ANDROID_ID on every encrypt and decrypt.
 */
class CaPreferenceManager(
    protected var context: Context,
    protected var delegate: SharedPreferences,
    protected var piKey: String,
    protected var appName: String,
    protected var crashReportUrl: String
) : SharedPreferences, SharedPreferences.Editor {

    override fun getAll(): MutableMap<String, *> {
        throw UnsupportedOperationException()
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        // Booleans are stored as encrypted text, so the raw value is read as a string. A missing
        // key or a failed decrypt gives defValue, and toBoolean yields true only for "true" in any
        // letter case, so a "5" written by putInt reads back as false.
        val value: String? = delegate.getString(key, null)
        return if (value != null) {
            decrypt(value)?.toBoolean() ?: defValue
        } else {
            defValue
        }
    }

    override fun getFloat(key: String, defValue: Float): Float {
        val value: String? = delegate.getString(key, null)
        return if (value != null) {
            // Decrypted text that is not a number makes toFloat throw NumberFormatException, which
            // is not caught here; getInt and getLong behave the same way.
            decrypt(value)?.toFloat() ?: defValue
        } else {
            defValue
        }
    }

    override fun getInt(key: String, defValue: Int): Int {
        val value: String? = delegate.getString(key, null)
        return if (value != null) {
            decrypt(value)?.toInt() ?: defValue
        } else {
            defValue
        }
    }

    override fun getLong(key: String, defValue: Long): Long {
        val value: String? = delegate.getString(key, null)
        return if (value != null) {
            decrypt(value)?.toLong() ?: defValue
        } else {
            defValue
        }
    }

    override fun getString(key: String, defValue: String?): String? {
        val value: String? = delegate.getString(key, null)
        return if (value != null) {
            // A value written as null was encrypted from zero bytes, so it reads back as an empty
            // string rather than defValue.
            decrypt(value) ?: defValue
        } else {
            defValue
        }
    }

    override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? {
        return null
    }

    override fun contains(key: String): Boolean {
        // Checks only that the key exists in the delegate, not that its value can be decrypted.
        return delegate.contains(key)
    }

    /**
     * Created on the first edit() call and reused afterwards, so every edit() returns the same
     * Editor with the same pending changes.
     */
    private var editorInstance: Editor? = null

    override fun edit(): SharedPreferences.Editor {
        // One editor over this manager's own file
        if (editorInstance == null) {
            editorInstance = Editor()
        }
        return editorInstance!!
    }

    override fun registerOnSharedPreferenceChangeListener(
        onSharedPreferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener
    ) {
        // Change events come from the delegate, so the SharedPreferences handed to listeners is
        // the delegate, whose values are encrypted strings.
        delegate.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(
        onSharedPreferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener
    ) {
        delegate.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
    }

    /**
     * Derives the key from SEKRIT and uses the UTF-8 bytes of ANDROID_ID as the salt with 20
     * iterations. The cipher output is Base64-encoded without line breaks. A null value is
     * encrypted from zero bytes, and exceptions are passed to CaLogging.logException.
     */
    protected fun encrypt(value: String?): String? {
        var result = value
        try {
            val bytes = value?.toByteArray(Charset.forName(UTF8)) ?: ByteArray(0)
            val keyFactory = SecretKeyFactory.getInstance(ALGORITHM)
            val key = keyFactory.generateSecret(PBEKeySpec(SEKRIT))
            val pbeCipher = Cipher.getInstance(ALGORITHM)
            pbeCipher.init(
                Cipher.ENCRYPT_MODE, key, PBEParameterSpec(
                    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                        .toByteArray(Charset.forName(UTF8)), 20
                )
            )
            result = String(Base64.encode(pbeCipher.doFinal(bytes), Base64.NO_WRAP))
        } catch (e: Exception) {
            CaLogging.logException(e)
        }
        return result
    }

    /**
     * Reverses encrypt with the same password, salt and iteration count; Base64.DEFAULT decoding
     * also accepts the NO_WRAP output. Any exception, such as invalid Base64 or a padding failure
     * under a different salt, is printed and leaves the result null, which the getters turn into
     * defValue.
     */
    protected fun decrypt(value: String?): String? {
        var result: String? = null
        try {
            val bytes = if (value != null) Base64.decode(value, Base64.DEFAULT) else ByteArray(0)
            val keyFactory = SecretKeyFactory.getInstance(ALGORITHM)
            val key = keyFactory.generateSecret(PBEKeySpec(SEKRIT))
            val pbeCipher = Cipher.getInstance(ALGORITHM)
            pbeCipher.init(
                Cipher.DECRYPT_MODE,
                key,
                PBEParameterSpec(
                    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                        .toByteArray(Charset.forName(UTF8)), 20
                )
            )
            result = String(pbeCipher.doFinal(bytes))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor {
        // Puts on the manager forward the string form to the cached Editor, which encrypts it. For
        // example, putInt(k, 5) stores encrypt("5"), and returning this keeps chained calls on the
        // manager.
        edit().putString(key, value.toString())
        return this
    }

    override fun putFloat(key: String, value: Float): SharedPreferences.Editor {
        edit().putString(key, value.toString())
        return this
    }

    override fun putInt(key: String, value: Int): SharedPreferences.Editor {
        edit().putString(key, value.toString())
        return this
    }

    override fun putLong(key: String, value: Long): SharedPreferences.Editor {
        edit().putString(key, value.toString())
        return this
    }

    override fun putString(key: String, value: String?): SharedPreferences.Editor {
        edit().putString(key, value)
        return this
    }

    override fun putStringSet(key: String, values: MutableSet<String>?): SharedPreferences.Editor {
        edit().putStringSet(key, values)
        return this
    }

    /**
     * Acts on the same cached Editor as clear, remove and commit, so it also writes puts made
     * through edit() directly.
     */
    override fun apply() {
        edit().apply()
    }

    override fun clear(): SharedPreferences.Editor {
        edit().clear()
        return this
    }

    override fun commit(): Boolean {
        return edit().commit()
    }

    override fun remove(key: String): SharedPreferences.Editor {
        edit().remove(key)
        return this
    }

    /**
     * Write side of the manager. Only its put, remove, clear, apply and commit methods do work,
     * and the read methods return null or throw.
     */
    inner class Editor : SharedPreferences, SharedPreferences.Editor {
        /**
         * Taken once when this Editor is created, so every put collects in this single delegate
         * editor until apply or commit writes it.
         */
        protected var delegate: SharedPreferences.Editor = this@CaPreferenceManager.delegate.edit()

        override fun getAll(): MutableMap<String, *>? {
            return null
        }

        override fun getBoolean(key: String, defValue: Boolean): Boolean {
            throw UnsupportedOperationException("Not supported yet.")
        }

        override fun getFloat(key: String, defValue: Float): Float {
            throw UnsupportedOperationException("Not supported yet.")
        }

        override fun getInt(key: String, defValue: Int): Int {
            throw UnsupportedOperationException("Not supported yet.")
        }

        override fun getLong(key: String, defValue: Long): Long {
            throw UnsupportedOperationException("Not supported yet.")
        }

        override fun getString(key: String, defValue: String?): String? {
            return null
        }

        override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? {
            throw UnsupportedOperationException("Not supported yet.")
        }

        override fun contains(key: String): Boolean {
            throw UnsupportedOperationException("Not supported yet.")
        }

        override fun edit(): SharedPreferences.Editor {
            throw UnsupportedOperationException("Not supported yet.")
        }

        override fun registerOnSharedPreferenceChangeListener(
            onSharedPreferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener
        ) {
            throw UnsupportedOperationException("Not supported yet.")
        }

        override fun unregisterOnSharedPreferenceChangeListener(
            onSharedPreferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener
        ) {
            throw UnsupportedOperationException("Not supported yet.")
        }

        override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor {
            delegate.putString(key, encrypt(value.toString()))
            return this
        }

        override fun putFloat(key: String, value: Float): SharedPreferences.Editor {
            delegate.putString(key, encrypt(value.toString()))
            return this
        }

        override fun putInt(key: String, value: Int): SharedPreferences.Editor {
            delegate.putString(key, encrypt(value.toString()))
            return this
        }

        override fun putLong(key: String, value: Long): SharedPreferences.Editor {
            delegate.putString(key, encrypt(value.toString()))
            return this
        }

        override fun putString(key: String, value: String?): SharedPreferences.Editor {
            // A null value is encrypted as empty text and stored, so the key stays present; only
            // remove deletes it.
            delegate.putString(key, encrypt(value))
            return this
        }

        override fun putStringSet(key: String, values: MutableSet<String>?): SharedPreferences.Editor {
            delegate.putStringSet(key, values)
            return this
        }

        override fun apply() {
            delegate.apply()
        }

        override fun clear(): SharedPreferences.Editor {
            // As with any SharedPreferences editor, the clear takes effect before the puts in the
            // same batch, whatever the call order.
            delegate.clear()
            return this
        }

        override fun commit(): Boolean {
            return delegate.commit()
        }

        override fun remove(key: String): SharedPreferences.Editor {
            delegate.remove(key)
            return this
        }
    }
    companion object {
        private val TAG: String = "CaPreferenceManager"

        private const val ALGORITHM: String = "PBEWithMD5AndDES"

        protected const val UTF8: String = "utf-8"

        /**
         * Password passed to PBEKeySpec on every encrypt and decrypt; stored values can be read
         * back only with the same characters.
         */
        private val SEKRIT: CharArray = "SEKRIT_PLACEHOLDER".toCharArray()
    }
}

/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
 * lacks. Runs and tests register it; it keeps the rows of each table (calendars, events) in
 * memory and answers queries with the projection asked for. Selections are not evaluated.
 */
package com.ixtania.android.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.BaseColumns

class CalendarProviderStub : ContentProvider() {

    private val tables = mutableMapOf<String, MutableList<ContentValues>>()

    override fun onCreate(): Boolean = true

    private fun rows(uri: Uri): MutableList<ContentValues> = tables.getOrPut(uri.pathSegments.first()) { mutableListOf() }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val rows = rows(uri)
        val row = ContentValues(values ?: ContentValues())
        val id = rows.size + 1L
        row.put(BaseColumns._ID, id)
        rows.add(row)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val rows = rows(uri)
        val columns = projection ?: rows.flatMap { it.keySet() }.distinct().toTypedArray()
        val cursor = MatrixCursor(columns)
        rows.forEach { row -> cursor.addRow(columns.map { row.get(it) }) }
        return cursor
    }

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
}

/*
 * Stand-in for the phone's calendar provider (authority com.android.calendar), which Robolectric
 * does not have: the Calendars and Events tables in an in-memory SQLite database, answering
 * query, insert, update and delete with the selection the app sends. Tests and the start
 * register it with Robolectric.setupContentProvider.
 */
package com.evmedex.app

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

class AgendaProvedor : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, account_name TEXT, calendar_access_level INTEGER, visible INTEGER)")
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, allDay INTEGER, availability INTEGER)")
        return true
    }

    /** A tabela do caminho e, com um id no fim, a seleção daquela linha. */
    private fun alvo(uri: Uri, selecao: String?, args: Array<String>?): Triple<String, String?, Array<String>?> {
        val tabela = uri.pathSegments[0]
        if (uri.pathSegments.size < 2) return Triple(tabela, selecao, args)
        val id = ContentUris.parseId(uri).toString()
        return Triple(tabela, listOfNotNull(selecao, "_id = ?").joinToString(" AND ") { "($it)" }, (args ?: arrayOf()) + id)
    }

    override fun query(uri: Uri, projecao: Array<String>?, selecao: String?, args: Array<String>?, ordem: String?) =
        alvo(uri, selecao, args).let { (t, s, a) -> db.query(t, projecao, s, a, null, null, ordem) }

    override fun insert(uri: Uri, valores: ContentValues?): Uri? {
        val id = db.insert(uri.pathSegments[0], null, valores)
        return if (id < 0) null else ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, valores: ContentValues?, selecao: String?, args: Array<String>?) =
        alvo(uri, selecao, args).let { (t, s, a) -> db.update(t, valores, s, a) }

    override fun delete(uri: Uri, selecao: String?, args: Array<String>?) =
        alvo(uri, selecao, args).let { (t, s, a) -> db.delete(t, s, a) }

    override fun getType(uri: Uri): String? = null
}

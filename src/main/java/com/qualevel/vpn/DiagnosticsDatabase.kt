/*
 * SQLite-backed queue of pending error reports, with one table whose schema is created in
 * onCreate. enqueue inserts a row and trims the table to the newest MAX_PENDING rows inside one
 * transaction. pending reads rows back oldest first, and delete removes a single row by id.
 * Upgrading the schema version drops the table, discarding any queued rows.
 */
package com.qualevel.vpn

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Local queue of pending app errors, capped at the newest MAX_PENDING rows. */
internal class DiagnosticsDatabase(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * If the insert or the trim throws, endTransaction runs without success, which rolls both
     * back, and the exception reaches the caller.
     */
    fun enqueue(error: PendingAppError) {
        writableDatabase.beginTransaction()
        try {
            // created_at comes from the wall clock at insert time, not from the PendingAppError,
            // and pending does not read it back.
            writableDatabase.insertOrThrow("pending_app_errors", null, ContentValues().apply {
                put("platform", error.platform)
                put("app_version", error.appVersion)
                put("version_code", error.versionCode)
                put("category", error.category)
                put("message", error.message)
                put("stack_trace", error.stackTrace)
                put("device_model", error.deviceModel)
                put("os_version", error.osVersion)
                put("node_name", error.nodeName)
                put("route_mode", error.routeMode)
                put("created_at", System.currentTimeMillis())
            })
            // Keeps the ids of the 50 largest rows; because ids only grow, the 51st insert (id 51)
            // deletes id 1.
            writableDatabase.execSQL(
                "DELETE FROM pending_app_errors WHERE id NOT IN (SELECT id FROM pending_app_errors ORDER BY id DESC LIMIT ?)",
                arrayOf(MAX_PENDING),
            )
            // Without this mark, endTransaction rolls back the insert and the trim.
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * The limit is clamped to 1..MAX_PENDING: 0 becomes 1 and 100 becomes 50, and rows come back
     * in ascending id order.
     */
    fun pending(limit: Int = 20): List<PendingAppError> {
        val errors = mutableListOf<PendingAppError>()
        readableDatabase.query(
            "pending_app_errors", null, null, null, null, null, "id ASC",
            limit.coerceIn(1, MAX_PENDING).toString(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                errors += PendingAppError(
                    cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                    platform = cursor.getString(cursor.getColumnIndexOrThrow("platform")),
                    appVersion = cursor.getString(cursor.getColumnIndexOrThrow("app_version")),
                    versionCode = cursor.getInt(cursor.getColumnIndexOrThrow("version_code")),
                    category = cursor.getString(cursor.getColumnIndexOrThrow("category")),
                    message = cursor.getString(cursor.getColumnIndexOrThrow("message")),
                    stackTrace = cursor.getString(cursor.getColumnIndexOrThrow("stack_trace")),
                    deviceModel = cursor.getString(cursor.getColumnIndexOrThrow("device_model")),
                    osVersion = cursor.getString(cursor.getColumnIndexOrThrow("os_version")),
                    nodeName = cursor.getString(cursor.getColumnIndexOrThrow("node_name")),
                    routeMode = cursor.getString(cursor.getColumnIndexOrThrow("route_mode")),
                )
            }
        }
        return errors
    }

    /**
     * An id that is not present deletes nothing.
     */
    fun delete(id: Long) {
        writableDatabase.delete("pending_app_errors", "id = ?", arrayOf(id.toString()))
    }

    /**
     * AUTOINCREMENT stops ids of deleted rows from being reused, which keeps the trim in enqueue
     * removing only the oldest rows.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE pending_app_errors (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                platform TEXT NOT NULL,
                app_version TEXT NOT NULL,
                version_code INTEGER NOT NULL,
                category TEXT NOT NULL,
                message TEXT NOT NULL,
                stack_trace TEXT NOT NULL,
                device_model TEXT NOT NULL,
                os_version TEXT NOT NULL,
                node_name TEXT NOT NULL,
                route_mode TEXT NOT NULL,
                created_at INTEGER NOT NULL
            )""",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS pending_app_errors")
        onCreate(db)
    }

    private companion object {
        const val DATABASE_NAME = "atlas_diagnostics.db"
        const val DATABASE_VERSION = 1
        /**
         * A single cap shared by the trim in enqueue and the clamp in pending.
         */
        const val MAX_PENDING = 50
    }
}

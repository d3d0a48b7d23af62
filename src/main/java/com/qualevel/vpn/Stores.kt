/*
 * SecureStore keeps string values in the app's private SharedPreferences. RouteDatabase keeps each
 * route dataset as ordered rows in route_values, keyed by dataset and position, and its ETag as
 * one row in route_datasets. replace rewrites both in a single transaction. load checks for the
 * ETag row first, so a dataset counts as stored only after a replace has committed.
 */
package com.qualevel.vpn

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** String values kept in the app's private storage. */
class SecureStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("atlas_secure_store", Context.MODE_PRIVATE)

    fun get(key: String): String? = preferences.getString(key, null)

    fun put(key: String, value: String) {
        // apply() writes to disk in the background, but a get right after it already returns the
        // new value.
        preferences.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}

/**
 * Route datasets ("gfw", "china_ip", "china_domain") with the ETag they were stored under. The
 * values keep their order. It is a file, so the VPN service reads what the app wrote.
 */
internal class RouteDatabase(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION) {

    /** Null when the dataset was never stored. */
    fun load(dataset: String): List<String>? {
        // The ETag row marks a stored dataset, so a stored empty list comes back as an empty list,
        // not null.
        if (etag(dataset) == null) return null
        val values = mutableListOf<String>()
        readableDatabase.query(
            "route_values", arrayOf("value"), "dataset = ?", arrayOf(dataset), null, null, "position ASC",
        ).use { cursor ->
            while (cursor.moveToNext()) values += cursor.getString(0)
        }
        // Rows are read in position order, so this list matches the list last given to replace.
        return values
    }

    fun etag(dataset: String): String? =
        readableDatabase.query(
            "route_datasets", arrayOf("etag"), "dataset = ?", arrayOf(dataset), null, null, null,
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    /** Replaces the dataset and its ETag in one transaction. */
    fun replace(dataset: String, values: List<String>, etag: String) {
        val database = writableDatabase
        database.beginTransaction()
        try {
            // Old rows are deleted first so a shorter list leaves nothing behind: replacing 5
            // values with 3 would otherwise keep positions 3 and 4.
            database.delete("route_values", "dataset = ?", arrayOf(dataset))
            // One compiled statement is reused for every row, with its bindings overwritten on
            // each pass.
            database.compileStatement("INSERT INTO route_values (dataset, position, value) VALUES (?, ?, ?)").use { insert ->
                values.forEachIndexed { position, value ->
                    insert.bindString(1, dataset)
                    insert.bindLong(2, position.toLong())
                    insert.bindString(3, value)
                    insert.executeInsert()
                }
            }
            // dataset is the primary key, so CONFLICT_REPLACE swaps the previous ETag row for the
            // new one.
            database.insertWithOnConflict(
                "route_datasets",
                null,
                ContentValues().apply {
                    put("dataset", dataset)
                    put("etag", etag)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
            database.setTransactionSuccessful()
        } finally {
            // If an exception skips setTransactionSuccessful, this rolls back, and the old values
            // and ETag stay together.
            database.endTransaction()
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE route_datasets (dataset TEXT PRIMARY KEY, etag TEXT NOT NULL)")
        db.execSQL(
            """CREATE TABLE route_values (
                dataset TEXT NOT NULL,
                position INTEGER NOT NULL,
                value TEXT NOT NULL,
                PRIMARY KEY (dataset, position)
            )""",
        )
    }

    /**
     * An upgrade discards every stored dataset, so load returns null until replace runs again.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS route_values")
        db.execSQL("DROP TABLE IF EXISTS route_datasets")
        onCreate(db)
    }

    private companion object {
        const val DATABASE_NAME = "atlas_routes.db"
        const val DATABASE_VERSION = 1
    }
}

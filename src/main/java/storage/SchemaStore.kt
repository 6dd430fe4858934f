/*
 * An SQLiteOpenHelper: the platform calls onCreate when the database file is new and onUpgrade
 * when the version passed to the constructor is higher than the stored one.
 */
package storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The events database: one events table, created when the database is first opened. */
class SchemaStore(version: Int, context: Context, name: String) : SQLiteOpenHelper(context, name, null, version) {
    override fun onCreate(db: SQLiteDatabase) {
        // An INTEGER PRIMARY KEY is SQLite's rowid, so an insert without _id gets one assigned.
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, payload BLOB)")
    }

    // Stored events are not worth migrating: an upgrade starts with an empty table.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS events")
        // Rebuilding through onCreate keeps both paths on a single table definition.
        onCreate(db)
    }

    companion object {
        const val SCHEMA_VERSION = 1
    }
}

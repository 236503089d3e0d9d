// Stand-in for the transport runtime's events database helper.
package storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class EventDatabaseHelper(version: Int, context: Context, name: String) : SQLiteOpenHelper(context, name, null, version) {
    override fun onCreate(db: SQLiteDatabase) =
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, payload BLOB, timestamp_ms INTEGER)")

    /**
     * Upgrades drop stored events; the transport runtime migrates them.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS events")
        onCreate(db)
    }

    companion object {
        const val SCHEMA_VERSION = 7
    }
}

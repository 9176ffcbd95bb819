/*
 * Creates both tables the first time the database file is opened, and hands every caller one
 * shared helper with its single DAO. Through that helper they all read and write the same tables.
 */
package com.downloader.app.mp3music.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.livedata.DownloadDao

/**
 * The app's SQLite database: the queues' songs (queue_song) and the play count "fq" of each title
 * (title_fq). One instance per application.
 */
class AppDatabase private constructor(val context: Context) : SQLiteOpenHelper(context, "app.db", null, 1) {
    /**
     * Built once per helper and bound to it, so every downloadDao() call on one helper returns
     * this same object.
     */
    private val dao = DownloadDao(this)

    fun downloadDao(): DownloadDao = dao

    override fun onCreate(db: SQLiteDatabase) {
        // queue_song has no primary or unique key, so the same song id can sit in several rows, as
        // long as queue_id and position differ.
        db.execSQL(
            "CREATE TABLE queue_song (queue_id INTEGER NOT NULL, position INTEGER NOT NULL, id INTEGER NOT NULL, " +
                    "title TEXT, artist TEXT, thumb TEXT, online_path TEXT, offline_path TEXT, duration INTEGER)"
        )
        // The title is the key, so each title holds exactly one count row.
        db.execSQL("CREATE TABLE title_fq (title TEXT PRIMARY KEY, fq INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        private var instance: AppDatabase? = null

        @JvmStatic
        @Synchronized
        fun getDatabase(context: Context): AppDatabase {
            // Caching the application context rather than the caller's keeps the helper from
            // holding on to an Activity.
            val app = context.applicationContext
            // The cached helper is reused only while the application context is the same object. A
            // different application context builds a fresh helper, which replaces the cached one.
            return instance?.takeIf { it.context === app } ?: AppDatabase(app).also { instance = it }
        }
    }
}

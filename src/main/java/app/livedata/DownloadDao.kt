/*
 * Keeps the play queue in queue_song, with one row per song keyed by queue_id and ordered by
 * position, and keeps a play count per title in title_fq. Each call reads the active queue id from
 * the PREF_QUEUE_ID preference, so changing that preference switches which rows are read and
 * written. The queue LiveData loads itself the first time it becomes active while it has no value.
 * After that, the insert and delete methods re-read the rows and post the new list. The play-count
 * methods touch only title_fq and post nothing.
 */
package app.livedata

import android.content.ContentValues
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.downloader.app.mp3music.database.AppDatabase
import com.downloader.app.mp3music.model.Song
import com.downloader.app.mp3music.utils.prefs.PreferenceStore

/**
 * Reads and writes the queue and the play counts in [AppDatabase]. Every write republishes the
 * current queue through [queueSongs].
 */
class DownloadDao(private val db: AppDatabase) {
    /**
     * Lazy loader: no query runs until something observes queueSongs().
     */
    private val queue = object : MutableLiveData<List<Song>>() {
        override fun onActive() {
            // LiveData calls onActive on the main thread, so this first read runs there. The null
            // check means an observer coming back after a pause does not trigger another read.
            if (value == null) value = currentQueue()
        }
    }

    /** The current queue (PREF_QUEUE_ID, or 1), in order. */
    fun queueSongs(): LiveData<List<Song>> = queue

    fun currentQueue(): List<Song> {
        val songs = ArrayList<Song>()
        // Columns are read by index, so this SELECT order must match the Song constructor's
        // argument order: id, title, artist, thumb, online_path, offline_path, duration.
        db.readableDatabase.rawQuery(
            "SELECT id, title, artist, thumb, online_path, offline_path, duration FROM queue_song WHERE queue_id = ? ORDER BY position",
            arrayOf(queueId().toString())
        ).use {
            // No matching rows gives an empty list, not null.
            while (it.moveToNext()) {
                songs.add(Song(it.getInt(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getString(5), it.getInt(6)))
            }
        }
        return songs
    }

    /** The list becomes the current queue. */
    fun insertSongs(songs: List<Song>) {
        val qId = queueId()
        with(db.writableDatabase) {
            beginTransaction()
            try {
                // The delete and all inserts run in one transaction, so the whole queue is
                // replaced at once. An empty list leaves the queue with no rows.
                delete("queue_song", "queue_id = ?", arrayOf(qId.toString()))
                songs.forEachIndexed { position, song ->
                    insert("queue_song", null, ContentValues().apply {
                        put("queue_id", qId)
                        // Positions restart at 0 in list order, so ORDER BY position returns the
                        // songs as given.
                        put("position", position)
                        put("id", song.id)
                        put("title", song.title)
                        put("artist", song.artist)
                        put("thumb", song.thumb)
                        put("online_path", song.onlinePath)
                        put("offline_path", song.offlinePath)
                        put("duration", song.duration)
                    })
                }
                setTransactionSuccessful()
            } finally {
                // If an insert throws, endTransaction runs without setTransactionSuccessful and
                // rolls back. The old queue then stays.
                endTransaction()
            }
        }
        // Read after endTransaction, so the new rows are visible. postValue lets this method run
        // on a background thread.
        queue.postValue(currentQueue())
    }

    /**
     * Removes the song only from the given queue. deleteSongById below removes it from every
     * queue.
     */
    fun deleteSongFromQueue(queueId: Long, songId: Int) {
        db.writableDatabase.delete("queue_song", "queue_id = ? AND id = ?", arrayOf(queueId.toString(), songId.toString()))
        queue.postValue(currentQueue())
    }

    fun deleteSongById(songId: Int) {
        db.writableDatabase.delete("queue_song", "id = ?", arrayOf(songId.toString()))
        queue.postValue(currentQueue())
    }

    /** Counts one more play of the title. */
    fun incrementFqByTitle(title: String) {
        // The insert creates a row at 0 only when the title has none, and the update then adds
        // one. For example, a first play ends at fq = 1, and a third play at 3.
        db.writableDatabase.execSQL("INSERT OR IGNORE INTO title_fq (title, fq) VALUES (?, 0)", arrayOf(title))
        db.writableDatabase.execSQL("UPDATE title_fq SET fq = fq + 1 WHERE title = ?", arrayOf(title))
    }

    fun decrementFqByTitle(title: String) {
        // The fq > 0 guard keeps the count at zero or above. A title with no row is left
        // unchanged.
        db.writableDatabase.execSQL("UPDATE title_fq SET fq = fq - 1 WHERE title = ? AND fq > 0", arrayOf(title))
    }

    // Same rule as MainActivityViewModel.removeSongFromQueue: zero or less falls back to queue 1.
    private fun queueId(): Long {
        // For example, a stored 7 selects queue 7, while 0 or -3 selects queue 1.
        val queueId = PreferenceStore.getInstance().get("PREF_QUEUE_ID", Long::class.java)
        return if (queueId > 0L) queueId else 1L
    }
}

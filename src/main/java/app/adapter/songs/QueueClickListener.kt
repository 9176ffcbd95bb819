/*
 * Handles taps on a queue row. Delete removes the song from the queue at once, with no dialog. Any
 * other view stores the song's id as pending and queues the whole list again.
 */
package app.adapter.songs

import android.view.View
import com.downloader.app.mp3music.utils.prefs.PreferenceStore
import com.downloader.app.mp3music.R
import com.downloader.app.mp3music.model.ISong
import com.downloader.app.mp3music.model.Song
import com.downloader.app.mp3music.model.toSong

class QueueClickListener(private val adapter: QueueAdapter, private val song: ISong) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        if (v?.id == R.id.btn_delete) {
            adapter.viewModel.removeSongFromQueue(
                song
            )

        } else {
            // Stored before addSongsToQueue, so the id is already in place when the queue call
            // runs.
            PreferenceStore.getInstance().putString("PREF_PENDING_MEDIA_ID", song.songId.toString())
            val songs = ArrayList<Song>()
            adapter.items.forEach {
                songs.add(it.toSong())
            }
            adapter.viewModel.addSongsToQueue(songs)
        }
    }
}

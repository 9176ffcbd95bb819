/*
 * Handles taps on a downloaded-song row. The delete button opens the adapter's confirmation
 * dialog, and any other view starts playback of the whole list.
 */
package app.adapter.songs

import android.view.View
import com.downloader.app.mp3music.utils.prefs.PreferenceStore
import com.downloader.app.mp3music.R
import com.downloader.app.mp3music.model.ISong
import com.downloader.app.mp3music.model.Song
import com.downloader.app.mp3music.model.toSong

class OfflineSongClickListener(private val adapter: DownloadedAdapter, private val song: ISong) :
    View.OnClickListener {
    override fun onClick(v: View) {
        if (v.id == R.id.btn_delete) {
            v.context.let {
                adapter.confirmDelete(
                    it,
                    song,
                    adapter.viewModel
                )
            }
        } else {
            // The tapped song's id is stored before the queue call. The full list from
            // adapter.items, not just this song, is converted and passed to addSongsToQueue.
            PreferenceStore.getInstance().putString("PREF_PENDING_MEDIA_ID", song.songId.toString())
            val songs = ArrayList<Song>()
            adapter.items.forEach {
                songs.add(it.toSong())
            }

            adapter.viewModel.addSongsToQueue(songs)
        }
    }
}

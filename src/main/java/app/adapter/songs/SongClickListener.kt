/*
 * Handles taps on a search result. The download button passes the song to the view model's
 * current-song holder. Any other view, or a null view, stores the song's id as pending and queues
 * every listed result.
 */
package app.adapter.songs

import android.view.View
import com.downloader.app.mp3music.utils.prefs.PreferenceStore
import com.downloader.app.mp3music.R
import com.downloader.app.mp3music.model.ISong
import com.downloader.app.mp3music.model.Song
import com.downloader.app.mp3music.model.toSong

class SongClickListener(private val adapter: SearchResultAdapter, private val song: ISong) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        if (v?.id == R.id.btn_download) {
            adapter.viewModel.getCurrentSong().setValue(song)
        } else {
            PreferenceStore.getInstance().putString("PREF_PENDING_MEDIA_ID", song.songId.toString())
            val songs = ArrayList<Song>()
            adapter.items.forEach {
                songs.add(it.toSong())
            }
            adapter.viewModel.addSongsToQueue(songs)
        }
    }
}

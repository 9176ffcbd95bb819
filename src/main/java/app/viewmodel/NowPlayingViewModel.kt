/*
 * Turns session metadata into an ISong for the player panel. Each metadata change gives a Song
 * built from the media id, title, artist, art URI, media URI and duration. It gives null when
 * there is no metadata or no media id.
 */
package app.viewmodel

import android.support.v4.media.MediaMetadataCompat.*
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.downloader.app.mp3music.media.session.MediaSessionConnection
import com.downloader.app.mp3music.model.ISong
import com.downloader.app.mp3music.model.Song

/**
 * The player panel's view of the media session: the current song, built from the session's metadata.
 */
class NowPlayingViewModel(val mediaSessionConnection: MediaSessionConnection) : ViewModel() {
    private val currentSong: LiveData<ISong?> = Transformations.map(mediaSessionConnection.mediaMetadata) {
        // The media id must parse as an Int, or toInt throws NumberFormatException. Missing
        // strings become "", and a missing duration reads as 0.
        it?.getString(METADATA_KEY_MEDIA_ID)?.let { id ->
            Song(
                id.toInt(), it.getString(METADATA_KEY_TITLE) ?: "", it.getString(METADATA_KEY_ARTIST) ?: "",
                it.getString(METADATA_KEY_ALBUM_ART_URI) ?: "", it.getString(METADATA_KEY_MEDIA_URI) ?: "",
                duration = it.getLong(METADATA_KEY_DURATION).toInt()
            )
        }
    }

    /** Has a value only while observed. */
    fun currentSongData(): LiveData<ISong?> = currentSong

    /**
     * Returns a NowPlayingViewModel whatever modelClass asks for, so it is only for that class.
     */
    class Factory(private val mediaSessionConnection: MediaSessionConnection) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = NowPlayingViewModel(mediaSessionConnection) as T
    }
}

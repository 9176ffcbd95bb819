/*
 * Handles the player's buttons in one click listener, choosing the action by view id and acting on
 * the PlayerFragment's view models. Play and download do something only when nowPlayingViewModel
 * holds a current song. Clicks from ids not listed are ignored.
 */
package app.ui.fragment

import android.view.View
import com.downloader.app.mp3music.R
import com.downloader.app.mp3music.model.toSong

class PlayerControlsClickListener(private val fragment: PlayerFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_play_small, R.id.btn_play_full -> {
                // The current song's id, as a string, is the media id to play; with no current
                // song nothing happens.
                fragment.nowPlayingViewModel.currentSongData().value?.let {
                    with(fragment.mainActivityViewModel) {
                        playFromMediaId(it.songId.toString())
                    }
                }
            }
            R.id.btn_next_full -> {
                getMainActivityViewModel(fragment).skipToNext()
            }
            R.id.btn_prev_full -> {
                getMainActivityViewModel(fragment).skipToPrevious()
            }
            // Download publishes the playing song, converted by toSong, as the main view model's
            // current song.
            R.id.btn_download -> fragment.nowPlayingViewModel.currentSongData().value?.let { song ->
                fragment.mainActivityViewModel.getCurrentSong().value = song.toSong()
            }
            R.id.btn_queue -> {
                openQueue(fragment)
            }
            R.id.btn_repeat -> {
                getMainActivityViewModel(fragment).toggleRepeatMode()
            }
            R.id.btn_shuffle -> {
                getMainActivityViewModel(fragment).toggleShuffleMode()
            }
            R.id.btn_close -> {
                close(fragment)
            }
        }
    }
}

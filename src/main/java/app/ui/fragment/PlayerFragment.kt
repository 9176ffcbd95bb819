/*
 * Runs the sliding player panel from two sources. NowPlayingViewModel's current song fills the
 * titles and sets the seek bar's maximum. The media session's playback state sets the play-button
 * labels, the repeat and shuffle labels, and a ticker that moves the seek bar each second while
 * playing. All control buttons share one PlayerControlsClickListener, while seeking goes to
 * MainActivityViewModel. The top-level helpers take the fragment and need onViewCreated to have
 * run, because they use requireView or the lateinit view models.
 */
package app.ui.fragment

import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.session.PlaybackStateCompat.*
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.songs.QueueAdapter
import app.config.MainActivityViewModel
import app.ui.collapsed
import app.viewmodel.NowPlayingViewModel
import app.viewmodel.ViewModels
import com.downloader.app.mp3music.R
import com.downloader.app.mp3music.database.AppDatabase
import com.downloader.app.mp3music.model.ISong
import com.downloader.app.mp3music.utils.prefs.PreferenceStore
import com.sothree.slidinguppanel.SlidingUpPanelLayout

/**
 * The player panel: collapsed, a mini bar with the current title and a play button; expanded, the
 * song, a seek bar, the controls and the queue.
 */
class PlayerFragment : Fragment() {
    /**
     * Both are set in onViewCreated, and reading either one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var nowPlayingViewModel: NowPlayingViewModel
    lateinit var mainActivityViewModel: MainActivityViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_player, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Activity-scoped, so this is the same instance the activity and its other fragments use.
        mainActivityViewModel = ViewModels.getMainViewModel(requireActivity())
        // Scoped to this fragment; the factory passes in the shared session connection.
        nowPlayingViewModel = ViewModelProviders.of(this, NowPlayingViewModel.Factory(ViewModels.mediaSessionConnection()))[NowPlayingViewModel::class.java]
        val connection = nowPlayingViewModel.mediaSessionConnection
        val listener = PlayerControlsClickListener(this)
        // Each id must exist in fragment_player, because a missing view makes findViewById return
        // null and the call throws.
        listOf(R.id.btn_play_small, R.id.btn_play_full, R.id.btn_next_full, R.id.btn_prev_full, R.id.btn_download,
            R.id.btn_queue, R.id.btn_repeat, R.id.btn_shuffle, R.id.btn_close).forEach {
            view.findViewById<View>(it).setOnClickListener(listener)
        }
        val seekBar = view.findViewById<SeekBar>(R.id.seek_bar)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only a user's drag seeks. The ticker sets progress with fromUser false, so its
                // updates do not go back to the session.
                if (fromUser) mainActivityViewModel.seekTo(progress.toLong())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // Moves the seek bar along while playing.
        val ticker = object : Runnable {
            override fun run() {
                // With no state yet, nothing is drawn and the ticker does not reschedule.
                val state = connection.playbackState.value ?: return
                // The position is estimated as the last reported position plus the time since that
                // report times the speed. For example, 30000 reported 2500 ms ago at speed 1.0
                // gives 32500. When not playing, the reported position is shown as it is.
                seekBar.progress = (state.position + if (state.state == STATE_PLAYING)
                    (SystemClock.elapsedRealtime() - state.lastPositionUpdateTime) * state.playbackSpeed else 0f).toInt()
                // Reschedules only while playing, so a pause or stop ends the loop.
                if (state.state == STATE_PLAYING) seekBar.postDelayed(this, 1000)
            }
        }

        nowPlayingViewModel.currentSongData().observe(viewLifecycleOwner, Observer { song ->
            view.findViewById<TextView>(R.id.mini_title).text = song?.songTitle
            view.findViewById<TextView>(R.id.player_title).text = song?.songTitle
            view.findViewById<TextView>(R.id.player_artist).text = song?.songArtist
            // With no song the maximum is 0.
            seekBar.max = song?.songDuration ?: 0
        })
        connection.playbackState.observe(viewLifecycleOwner, Observer { state ->
            val playing = state?.state == STATE_PLAYING || state?.state == STATE_BUFFERING
            val play = getString(if (playing) R.string.action_pause else R.string.action_play)
            view.findViewById<Button>(R.id.btn_play_small).text = play
            view.findViewById<Button>(R.id.btn_play_full).text = play
            // Repeat and shuffle are read from the controller on each state change; the state
            // object does not supply them.
            view.findViewById<Button>(R.id.btn_repeat).setText(
                if (connection.mediaController.repeatMode == REPEAT_MODE_ONE) R.string.repeat_one else R.string.repeat_none
            )
            view.findViewById<Button>(R.id.btn_shuffle).setText(
                when (connection.mediaController.shuffleMode) {
                    SHUFFLE_MODE_GROUP -> R.string.shuffle_group
                    SHUFFLE_MODE_ALL -> R.string.shuffle_all
                    else -> R.string.shuffle_none
                }
            )
            // Removing the pending post first keeps only one ticker loop running when states
            // arrive quickly. run() then reposts itself if playing.
            seekBar.removeCallbacks(ticker)
            ticker.run()
        })

        // The queue's consumer: a tapped list is stored as the queue after the tapped song's id
        // (PREF_PENDING_MEDIA_ID); once the queue holds that song, playback starts there.
        AppDatabase.getDatabase(requireContext()).downloadDao().queueSongs().observe(viewLifecycleOwner, Observer { songs ->
            val pendingId = PreferenceStore.getInstance().get("PREF_PENDING_MEDIA_ID", String::class.java)
            // Compared as strings because the pending id is stored as a String. Nothing happens
            // until the stored queue contains that song.
            if (pendingId != null && songs.any { it.songId.toString() == pendingId }) {
                // Cleared before playing, so a later queue update does not start the same song
                // again.
                PreferenceStore.getInstance().putString("PREF_PENDING_MEDIA_ID", null)
                mainActivityViewModel.playFromMediaId(pendingId)
            }
        })
    }
}

/**
 * Requires onViewCreated to have run, because the property is lateinit.
 */
fun getMainActivityViewModel(fragment: PlayerFragment): MainActivityViewModel = fragment.mainActivityViewModel

/**
 * Shows the queue, or hides it when shown. The playing row follows the session's current media id.
 */
fun openQueue(fragment: PlayerFragment) {
    val list = fragment.requireView().findViewById<RecyclerView>(R.id.queue_list)
    // The adapter and both observers are attached only on the first call, keyed on the missing
    // adapter. Later calls only toggle visibility, so observers are never registered twice.
    if (list.adapter == null) {
        val adapter = QueueAdapter(fragment.mainActivityViewModel)
        list.layoutManager = LinearLayoutManager(fragment.context)
        list.adapter = adapter
        AppDatabase.getDatabase(fragment.requireContext()).downloadDao().queueSongs()
            .observe(fragment.viewLifecycleOwner, Observer { adapter.submitList(ArrayList<ISong>(it)) })
        fragment.nowPlayingViewModel.mediaSessionConnection.mediaMetadata.observe(fragment.viewLifecycleOwner, Observer {
            // A null media id becomes "", which matches no row. notifyDataSetChanged redraws every
            // row, so the old and the new playing rows both update.
            adapter.playingId = fragment.mainActivityViewModel.getCurrentMediaId() ?: ""
            adapter.notifyDataSetChanged()
        })
    }
    // Each call flips between VISIBLE and GONE; the first call shows the list.
    list.visibility = if (list.visibility == View.VISIBLE) View.GONE else View.VISIBLE
}

/** Collapses the player panel. */
fun close(fragment: PlayerFragment) {
    fragment.requireActivity().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).collapsed()
}

/*
 * Plays the queue for the app's media session. Controller commands reach SessionCallback, which
 * looks songs up in the DAO's current queue and calls play, skip or stop. Those methods drive the
 * one MediaPlayer and publish metadata and playback state back to the session. The state field
 * mirrors the last published state and decides which commands take effect. Because play prepares
 * asynchronously, the prepared listener starts sound, and the completion listener either repeats
 * the song or advances the queue.
 */
package com.downloader.app.mp3music.media

import android.media.MediaPlayer
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.media.session.PlaybackStateCompat.*
import androidx.media.MediaBrowserServiceCompat
import app.livedata.DownloadDao
import com.downloader.app.mp3music.database.AppDatabase
import com.downloader.app.mp3music.model.Song

/**
 * The app's media browser service: a media session whose commands play the queue's songs with a
 * [MediaPlayer] (a song's offline file if it has one, else its online URL).
 */
class MusicService : MediaBrowserServiceCompat() {
    private lateinit var session: MediaSessionCompat
    private lateinit var dao: DownloadDao
    /**
     * One player serves the whole service life: it is reset before each song and released in
     * onDestroy.
     */
    private val player = MediaPlayer()
    /**
     * The song last passed to play; it stays null until then. skip finds the queue position
     * through its id, and stop keeps it so onPlay can restart it.
     */
    private var current: Song? = null
    /**
     * The last STATE_ value published. pause, seek and play-resume check it before touching the
     * player.
     */
    private var state = STATE_NONE

    override fun onCreate() {
        super.onCreate()
        // Must be set before any callback or browse request, because dao is lateinit.
        dao = AppDatabase.getDatabase(this).downloadDao()
        session = MediaSessionCompat(this, "MusicService")
        session.setCallback(SessionCallback())
        session.setRepeatMode(REPEAT_MODE_NONE)
        session.setShuffleMode(SHUFFLE_MODE_NONE)
        session.isActive = true
        // Publishing the token lets clients that connect through the browser obtain a controller
        // for this session.
        sessionToken = session.sessionToken
        player.setOnPreparedListener {
            it.start()
            // Republishes the metadata with the duration the player measured, replacing the stored
            // duration that play published.
            current?.let { song -> publishMetadata(song, it.duration.toLong()) }
            publishState(STATE_PLAYING)
        }
        // Repeat ONE plays the song again; otherwise the queue goes on to the next song.
        player.setOnCompletionListener {
            if (session.controller.repeatMode == REPEAT_MODE_ONE) current?.let { play(it) } else skip(1)
        }
        publishState(STATE_NONE)
    }

    override fun onDestroy() {
        player.release()
        session.release()
        super.onDestroy()
    }

    /**
     * Every client gets the same root; onLoadChildren ignores parentId and always returns the
     * queue.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) = BrowserRoot("queue", null)

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaItem>>) {
        // Each item's media id is the song id as a string, the same form onPlayFromMediaId
        // compares against.
        result.sendResult(dao.currentQueue().map {
            MediaItem(MediaDescriptionCompat.Builder().setMediaId(it.id.toString()).setTitle(it.title)
                .setSubtitle(it.artist).build(), MediaItem.FLAG_PLAYABLE)
        }.toMutableList())
    }

    private fun play(song: Song) {
        current = song
        // Reset returns the player to idle, which setDataSource requires even while another song
        // is playing or preparing.
        player.reset()
        try {
            // An offline path that is empty or only spaces falls back to the online URL.
            player.setDataSource(if (song.offlinePath.isNotBlank()) song.offlinePath else song.onlinePath)
            player.prepareAsync()
        } catch (e: Exception) {
            publishState(STATE_ERROR)
            return
        }
        // The stored duration stands in until the prepared listener republishes the player's own
        // value.
        publishMetadata(song, song.duration.toLong())
        publishState(STATE_BUFFERING)
        // Counted on every call to play, so repeats and restarts after stop count too; resuming
        // from pause does not.
        dao.incrementFqByTitle(song.title)
    }

    // The next (step 1) or previous (step -1) song of the queue, a random one when shuffling;
    // stops past either end.
    private fun skip(step: Int) {
        val queue = dao.currentQueue()
        // The result is -1 when current is null or no longer in the queue. With step 1 that gives
        // 0, the first song. With step -1 it gives -2, which stops.
        val index = queue.indexOfFirst { it.id == current?.id }
        // Any shuffle mode other than NONE picks a random index, which may be the current song. An
        // empty queue gives -1 and stops.
        val next = if (session.controller.shuffleMode == SHUFFLE_MODE_NONE) index + step else queue.indices.randomOrNull() ?: -1
        // An index outside the queue stops playback. For example, in a three-song queue, index 2
        // plus 1 gives 3.
        queue.getOrNull(next)?.let { play(it) } ?: stop()
    }

    private fun stop() {
        // current is kept, so a later onPlay in STOPPED prepares the same song again from its
        // start.
        player.reset()
        publishState(STATE_STOPPED)
    }

    private fun publishMetadata(song: Song, duration: Long) {
        session.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, song.id.toString())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.artist)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, song.onlinePath)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, song.thumb)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .build()
        )
    }

    private fun publishState(newState: Int) {
        state = newState
        // The player's position is read only while playing or paused; every other state reports 0.
        val position = if (state == STATE_PLAYING || state == STATE_PAUSED) player.currentPosition.toLong() else 0L
        session.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    ACTION_PLAY or ACTION_PAUSE or ACTION_PLAY_PAUSE or ACTION_STOP or ACTION_SEEK_TO or
                            ACTION_PLAY_FROM_MEDIA_ID or ACTION_SKIP_TO_NEXT or ACTION_SKIP_TO_PREVIOUS or
                            ACTION_SET_REPEAT_MODE or ACTION_SET_SHUFFLE_MODE
                )
                .setState(state, position, 1f)
                .build()
        )
    }

    private inner class SessionCallback : MediaSessionCompat.Callback() {
        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            // A media id not in the current queue does nothing.
            dao.currentQueue().firstOrNull { it.id.toString() == mediaId }?.let { play(it) }
        }

        override fun onPlay() {
            // In any state other than PAUSED or STOPPED, play is ignored.
            when (state) {
                STATE_PAUSED -> {
                    player.start()
                    publishState(STATE_PLAYING)
                }
                STATE_STOPPED -> current?.let { play(it) }
            }
        }

        override fun onPause() {
            if (state == STATE_PLAYING) {
                player.pause()
                publishState(STATE_PAUSED)
            }
        }

        override fun onStop() = stop()

        override fun onSeekTo(pos: Long) {
            if (state == STATE_PLAYING || state == STATE_PAUSED) {
                player.seekTo(pos.toInt())
                // Republishing the unchanged state refreshes the reported position after the seek.
                publishState(state)
            }
        }

        override fun onSetRepeatMode(repeatMode: Int) {
            // The session keeps the mode, and the completion listener and skip read it back
            // through the session's controller.
            session.setRepeatMode(repeatMode)
            publishState(state)
        }

        override fun onSetShuffleMode(shuffleMode: Int) {
            session.setShuffleMode(shuffleMode)
            publishState(state)
        }

        override fun onSkipToNext() = skip(1)

        override fun onSkipToPrevious() = skip(-1)
    }
}

/*
 * Connects a MediaBrowserCompat to the given service when constructed. Once connected, it builds
 * the controller and mirrors the session's metadata and playback state into LiveData. Values are
 * posted, so observers receive them on the main thread whatever thread the callbacks run on.
 * mediaController and transportControls throw until onConnected has run.
 */
package com.downloader.app.mp3music.media.session

import android.content.ComponentName
import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.MutableLiveData

/**
 * The UI side of the app's media session: connects a [MediaBrowserCompat] to the media browser
 * service and, once connected, publishes the session's metadata and playback state.
 */
class MediaSessionConnection private constructor(private val context: Context, serviceComponent: ComponentName) {
    val mediaMetadata = MutableLiveData<MediaMetadataCompat>()
    val playbackState = MutableLiveData<PlaybackStateCompat>()
    /**
     * Assigned only in onConnected; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mediaController: MediaControllerCompat

    val transportControls: MediaControllerCompat.TransportControls
        get() = mediaController.transportControls

    private val controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            playbackState.postValue(state)
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            mediaMetadata.postValue(metadata)
        }
    }

    private val connectionCallback: MediaBrowserCompat.ConnectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            // The browser's session token is available only once it is connected, which is why the
            // controller is built here.
            mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
                registerCallback(controllerCallback)
            }
            // The controller's callback reports only later changes, so the current values are
            // pushed once here. Null metadata is skipped, leaving the LiveData empty.
            playbackState.postValue(mediaController.playbackState)
            mediaController.metadata?.let { mediaMetadata.postValue(it) }
        }
    }

    /**
     * Declared after both callbacks, so connectionCallback is already initialised when it is
     * passed in and connect() starts.
     */
    private val mediaBrowser: MediaBrowserCompat = MediaBrowserCompat(context, serviceComponent, connectionCallback, null).apply { connect() }

    companion object {
        private var instance: MediaSessionConnection? = null

        /** One connection per application. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context, serviceComponent: ComponentName): MediaSessionConnection {
            val app = context.applicationContext
            // Same reuse rule as the database: a new application context replaces the cached
            // connection.
            return instance?.takeIf { it.context === app }
                ?: MediaSessionConnection(app, serviceComponent).also { instance = it }
        }
    }
}

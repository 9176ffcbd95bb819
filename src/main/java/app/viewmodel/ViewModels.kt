/*
 * One place to get the shared MainActivityViewModel and the media session connection. Both are
 * built from App.application(), so a caller needs only an activity or nothing at all.
 */
package app.viewmodel

import android.content.ComponentName
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import app.config.MainActivityViewModel
import com.downloader.app.mp3music.App
import com.downloader.app.mp3music.database.AppDatabase
import com.downloader.app.mp3music.media.MusicService
import com.downloader.app.mp3music.media.session.MediaSessionConnection

/**
 * getMainViewModel builds a new factory and DAO on each call. ViewModelProviders uses the factory
 * only when the activity has no MainActivityViewModel yet, so later calls return the existing one.
 */
object ViewModels {
    /** The activity-scoped [MainActivityViewModel]. */
    @JvmStatic
    fun getMainViewModel(activity: FragmentActivity): MainActivityViewModel =
        ViewModelProviders.of(
            activity,
            MainActivityViewModel.Factory(App.application(), mediaSessionConnection(), AppDatabase.getDatabase(App.application()).downloadDao())
        )[MainActivityViewModel::class.java]

    /** The UI side of the app's media session, connected to [MusicService]. */
    @JvmStatic
    fun mediaSessionConnection(): MediaSessionConnection =
        MediaSessionConnection.getInstance(App.application(), ComponentName(App.application(), MusicService::class.java))
}

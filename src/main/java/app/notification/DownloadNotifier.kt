/*
 * Singleton that gets the NotificationManager on first access and, on Android O and above,
 * registers a silent, low-importance notification channel with id "DownloadManager". startDownload
 * only constructs a DownloadingInfo for the song and view model.
 */
package app.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import app.config.MainActivityViewModel
import com.downloader.app.mp3music.App
import com.downloader.app.mp3music.R
import com.downloader.app.mp3music.model.DownloadingInfo
import com.downloader.app.mp3music.model.ISong

@Suppress("UNUSED")
object DownloadNotifier {

    val notificationManager: NotificationManager =
        App.application().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Runs once, on first access to the object; if a channel with this id already exists, creating
     * it again only updates its name and description.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = App.application().getString(R.string.channel_name)
            val description = App.application().getString(R.string.channel_desc)

            val mChannel = NotificationChannel("DownloadManager",
                name,
                NotificationManager.IMPORTANCE_LOW)
            // Turns off the channel's sound.
            mChannel.setSound(null, null)
            mChannel.description = description
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    fun startDownload(
        song: ISong,
        mainActivityViewModel: MainActivityViewModel
    ) {
        // The created object is not kept, so any work it does happens during construction.
        DownloadingInfo(song, mainActivityViewModel)
    }
}

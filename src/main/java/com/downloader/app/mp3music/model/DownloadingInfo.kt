/*
 * Runs each download as a main-thread coroutine. The network copy moves to the IO dispatcher and
 * returns to the main thread on each percent change, so progress, endCause and view-model calls
 * are touched only on main. download publishes the row, streams the file in fetch, and settles
 * endCause as COMPLETED or ERROR, deleting partial files. It then has the media scanner index a
 * completed file and refreshes the list and the notification. Cancelling task leaves endCause null
 * and removes both the file and the notification.
 */
package com.downloader.app.mp3music.model

import android.app.Application
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.os.Environment
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import app.config.MainActivityViewModel
import app.notification.DownloadNotifier
import app.notification.DownloadStatus
import com.downloader.app.mp3music.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext

/**
 * One download of a song into the device's music folder, and its row in the downloads list.
 * Constructing it starts the download; it reports to the view model on the main thread.
 */
class DownloadingInfo(val song: ISong, private val vm: MainActivityViewModel) {

    /** Unique per download, so two downloads (even of one song) keep a row each. */
    val id: Int = nextId.incrementAndGet()

    /** Percent of the served length written so far. */
    var progress: Int = 0
        private set

    /**
     * Stays null while running and after cancellation. It becomes COMPLETED or ERROR only when
     * download settles it.
     */
    var endCause: DownloadStatus? = null
        private set

    /**
     * Named only by title, so two downloads of the same title write the same path.
     */
    private val file =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), song.songTitle + ".mp3")

    /** Dispatched (not run at once), so the row is published after construction. */
    val task: Job = vm.viewModelScope.launch(Dispatchers.Main) { download() }

    /** A running download's button cancels it, an ended one's removes the row. */
    val adapterItemDeleteIcon: Drawable
        get() = ContextCompat.getDrawable(
            vm.getApplication(),
            if (task.isActive) R.drawable.ic_download_cancel else R.drawable.ic_download_remove
        )!!

    /**
     * isActive is false once the job has completed, failed or been cancelled, so the same button
     * then removes the row.
     */
    fun clickedDelete() {
        if (task.isActive) vm.cancelDownload(this) else vm.removeDownloadingInfo(this)
    }

    private suspend fun download() {
        // The first thing the dispatched coroutine does is publish the row, before any network
        // work.
        vm.updateDownloadingInfo(this)
        notifyProgress()
        // Only a finished fetch or an IOException assigns endCause. Cancellation rethrows, so
        // everything after the try is skipped.
        endCause = try {
            withContext(Dispatchers.IO) { fetch() }
            DownloadStatus.COMPLETED
        } catch (e: IOException) {
            file.delete()
            DownloadStatus.ERROR
        } catch (e: CancellationException) {
            // A cancelled download leaves no file and no notification.
            file.delete()
            DownloadNotifier.notificationManager.cancel(TAG, id)
            // Rethrowing completes the job as cancelled rather than as a normal end.
            throw e
        }
        if (endCause == DownloadStatus.COMPLETED) {
            // Registers the finished file with the media index under an MP3 MIME type.
            MediaScannerConnection.scanFile(vm.getApplication(), arrayOf(file.path), arrayOf("audio/mp3"), null)
        }
        vm.notifyDownloadingInfos()
        notifyProgress()
    }

    private suspend fun fetch() {
        val connection = URL(song.songDownloadUrl).openConnection() as HttpURLConnection
        try {
            // Any code other than 200 fails the download, redirects and partial responses
            // included.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            // Is -1 when the server sends no length.
            val length = connection.contentLength
            file.parentFile?.mkdirs()
            var written = 0L
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The cancellation check runs after each read and before the write. It
                        // throws CancellationException, which download catches to delete the
                        // partial file.
                        coroutineContext.ensureActive()
                        output.write(buffer, 0, read)
                        written += read
                        // For example, with length 48000 and 8192 bytes written, 819200 / 48000
                        // gives 17. An unknown length keeps the percent at 0.
                        val percent = if (length > 0) (written * 100 / length).toInt() else 0
                        // Switches to main only when the percent changes, so there are at most
                        // about 100 switches per download.
                        if (percent != progress) withContext(Dispatchers.Main) {
                            progress = percent
                            vm.notifyDownloadingInfos()
                            notifyProgress()
                        }
                    }
                }
            }
            // A body shorter or longer than the declared length fails, and the file is deleted. A
            // length of -1 skips this check.
            if (length >= 0 && written != length.toLong()) throw IOException("Incomplete: $written of $length")
        } finally {
            // Runs on every path, including failures and cancellation.
            connection.disconnect()
        }
    }

    private fun notifyProgress() {
        val app = vm.getApplication<Application>()
        val builder = NotificationCompat.Builder(app, "DownloadManager")
            .setSmallIcon(R.drawable.ic_stat_download)
            .setContentTitle(song.songTitle)
            .setOnlyAlertOnce(true)
        when (endCause) {
            // A running download shows an ongoing, determinate bar from 0 to 100.
            null -> builder.setOngoing(true).setProgress(100, progress, false)
            DownloadStatus.COMPLETED -> builder.setContentText(app.getString(R.string.download_completed))
            DownloadStatus.ERROR -> builder.setContentText(app.getString(R.string.download_failed))
        }
        // The same tag and id are used on each call, so every update replaces this download's
        // previous notification.
        DownloadNotifier.notificationManager.notify(TAG, id, builder.build())
    }

    private companion object {
        const val TAG = "DownloadManager"
        /**
         * Atomic, so ids stay unique across threads; the first download gets 1.
         */
        val nextId = AtomicInteger()
    }
}

/*
 * Holds the views of one download row and fills them from a DownloadingInfo when song is set. The
 * setter is the only place the row is redrawn, so callers assign song again to show new progress.
 * onClick sends taps on the row and on the delete button to one listener, which gets the tapped
 * view.
 */
package app.music.player.core.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import app.notification.DownloadStatus
import com.downloader.app.mp3music.R
import com.downloader.app.mp3music.model.DownloadingInfo

class ItemDownloadingBinding private constructor(val root: View) {
    private val title: TextView = root.findViewById(R.id.title)
    private val progress: ProgressBar = root.findViewById(R.id.progress)
    private val progressText: TextView = root.findViewById(R.id.progress_text)
    val btnDelete: ImageButton = root.findViewById(R.id.btn_delete)

    var song: DownloadingInfo? = null
        set(value) {
            field = value
            title.text = value?.song?.songTitle
            // A null info resets the bar to 0, so a recycled row shows no stale progress.
            progress.progress = value?.progress ?: 0
            // Order decides the text: a COMPLETED or ERROR end cause wins over a cancelled task.
            // Only a download with none of these shows the percentage, so progress 42 shows "42%".
            progressText.text = when {
                value == null -> null
                value.endCause == DownloadStatus.COMPLETED -> root.context.getString(R.string.download_completed)
                value.endCause == DownloadStatus.ERROR -> root.context.getString(R.string.download_failed)
                value.task.isCancelled -> root.context.getString(R.string.download_cancelled)
                else -> "${value.progress}%"
            }
        }

    var onClick: View.OnClickListener? = null
        set(value) { field = value; root.setOnClickListener(value); btnDelete.setOnClickListener(value) }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemDownloadingBinding(inflater.inflate(R.layout.item_downloading, parent, attachToParent))
    }
}

/*
 * Decides which rows of the downloading list are the same download, matching them by id.
 */
package app.adapter.songs

import androidx.recyclerview.widget.DiffUtil
import com.downloader.app.mp3music.model.DownloadingInfo

class DownloadingDiffCallback : DiffUtil.ItemCallback<DownloadingInfo>() {
    override fun areItemsTheSame(oldItem: DownloadingInfo, newItem: DownloadingInfo): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: DownloadingInfo, newItem: DownloadingInfo): Boolean {
        // Always false, so every matched row counts as changed and is rebound.
        return false
    }
}

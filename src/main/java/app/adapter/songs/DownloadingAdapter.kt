/*
 * Lists downloads in progress. Each DownloadingInfo is bound into an ItemDownloadingBinding row,
 * with a DownloadingDeleteListener for its delete button. DownloadingDiffCallback matches rows by
 * id but never reports equal contents, so every kept row is rebound whenever a new list is
 * submitted.
 */
package app.adapter.songs

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.music.player.core.databinding.ItemDownloadingBinding
import com.downloader.app.mp3music.model.DownloadingInfo

class DownloadingAdapter : ListAdapter<DownloadingInfo, RecyclerView.ViewHolder>(DownloadingDiffCallback()) {
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as DownloadingViewHolder).let {
            val downloadingInfo = getItem(position)
            val onClick =
                DownloadingDeleteListener(downloadingInfo)

            it.binding.song = downloadingInfo
            it.binding.onClick = onClick
            // The delete icon is set by hand from the item's current drawable on each bind, so a
            // rebind after a new list refreshes it.
            it.binding.btnDelete.setImageDrawable(downloadingInfo.adapterItemDeleteIcon)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return DownloadingViewHolder(
            ItemDownloadingBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    class DownloadingViewHolder(val binding: ItemDownloadingBinding) :
        RecyclerView.ViewHolder(binding.root)
}

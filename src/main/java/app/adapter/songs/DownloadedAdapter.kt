/*
 * Shows downloaded songs as rows built from ItemSongOfflineBinding. Each row gets its own
 * OfflineSongClickListener. The list arrives through SongListAdapter.submitList, which also fills
 * items. The listener later reads items and viewModel from this adapter to queue playback, or uses
 * the shared confirmation dialog to delete a song.
 */
package app.adapter.songs

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.music.player.core.databinding.ItemSongOfflineBinding
import app.config.MainActivityViewModel
import com.downloader.app.mp3music.model.ISong
import com.downloader.app.mp3music.model.SongDiffCallback

class DownloadedAdapter(val viewModel: MainActivityViewModel) :
    SongListAdapter<ISong, RecyclerView.ViewHolder>(SongDiffCallback()) {

    /**
     * The cast holds because onCreateViewHolder only ever creates OfflineSongViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as OfflineSongViewHolder).let {
            val song = getItem(position)
            // A new listener on each bind ties the row's buttons to the song shown now, so a
            // recycled holder never acts on its previous song.
            val onClick = OfflineSongClickListener(this, song)
            it.binding.item = song
            it.binding.onClick = onClick
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return OfflineSongViewHolder(
            ItemSongOfflineBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    class OfflineSongViewHolder(val binding: ItemSongOfflineBinding) :
        RecyclerView.ViewHolder(binding.root)
}

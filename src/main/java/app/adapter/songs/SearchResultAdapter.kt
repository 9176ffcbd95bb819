/*
 * Shows search results as ItemSongBinding rows, each tied to a SongClickListener built for that
 * row's song on every bind. The list comes in through SongListAdapter.submitList, which also keeps
 * items, the copy the listener queues when a row is tapped.
 */
package app.adapter.songs

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.music.player.core.databinding.ItemSongBinding
import app.config.MainActivityViewModel
import com.downloader.app.mp3music.model.ISong
import com.downloader.app.mp3music.model.SongDiffCallback

class SearchResultAdapter(val viewModel: MainActivityViewModel) :
    SongListAdapter<ISong, RecyclerView.ViewHolder>(SongDiffCallback()) {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as SongViewHolder).let {
            val song = getItem(position)
            // A recycled holder gets a new listener, so its buttons never act on the song it
            // showed before.
            val onClick = SongClickListener(this, song)
            it.binding.item = song
            it.binding.onClick = onClick
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return SongViewHolder(
            ItemSongBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    class SongViewHolder(val binding: ItemSongBinding) : RecyclerView.ViewHolder(binding.root)
}

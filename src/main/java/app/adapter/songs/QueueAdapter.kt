/*
 * Shows the play queue and marks the row whose song id equals playingId as playing. Each row is
 * wired to a QueueClickListener. indexOfSong searches items, the copy kept by
 * SongListAdapter.submitList, so it reflects the last submitted list.
 */
package app.adapter.songs

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.music.player.core.databinding.ItemQueueBinding
import app.config.MainActivityViewModel
import com.downloader.app.mp3music.model.ISong
import com.downloader.app.mp3music.model.SongDiffCallback

class QueueAdapter(val viewModel: MainActivityViewModel) :
    SongListAdapter<ISong, RecyclerView.ViewHolder>(SongDiffCallback()) {
    /**
     * Holds a songId as text, taken once from the view model's current media id, with null
     * becoming an empty string. Changing it does not rebind rows already shown.
     */
    var playingId: String

    init {
        viewModel.getCurrentMediaId().let {
            playingId = it ?: ""
        }
    }

    // Position of the song with the given id, or -1 if it is not listed
    fun indexOfSong(id: String): Int {
        var index = 0
        items.forEach {
            if (it.songId.toString() == id) {
                // Returns at the first match, so with duplicate ids the earliest position wins;
                // for example, ids 7, 9, 9 searched for "9" give 1.
                return index
            }
            index++
        }

        return -1
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as QueueViewHolder).let {
            val song = getItem(position)
            val onClick = QueueClickListener(this, song)
            val isPlaying = playingId == song.songId.toString()
            it.binding.item = song
            it.binding.onClick = onClick
            it.binding.playing = isPlaying
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return QueueViewHolder(
            ItemQueueBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    class QueueViewHolder(val binding: ItemQueueBinding) : RecyclerView.ViewHolder(binding.root)
}

package app.music.player.core.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.downloader.app.mp3music.R
import com.downloader.app.mp3music.model.ISong

class ItemSongOfflineBinding private constructor(val root: View) {
    private val title: TextView = root.findViewById(R.id.title)
    private val artist: TextView = root.findViewById(R.id.artist)
    private val btnDelete: View = root.findViewById(R.id.btn_delete)

    var item: ISong? = null
        set(value) { field = value; title.text = value?.songTitle; artist.text = value?.songArtist }

    var onClick: View.OnClickListener? = null
        set(value) { field = value; root.setOnClickListener(value); btnDelete.setOnClickListener(value) }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemSongOfflineBinding(inflater.inflate(R.layout.item_song_offline, parent, attachToParent))
    }
}

package app.music.player.core.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.downloader.app.mp3music.R
import com.downloader.app.mp3music.model.ISong

class ItemSongBinding private constructor(val root: View) {
    private val title: TextView = root.findViewById(R.id.title)
    private val artist: TextView = root.findViewById(R.id.artist)
    private val btnDownload: View = root.findViewById(R.id.btn_download)

    var item: ISong? = null
        set(value) { field = value; title.text = value?.songTitle; artist.text = value?.songArtist }

    var onClick: View.OnClickListener? = null
        set(value) { field = value; root.setOnClickListener(value); btnDownload.setOnClickListener(value) }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemSongBinding(inflater.inflate(R.layout.item_song, parent, attachToParent))
    }
}

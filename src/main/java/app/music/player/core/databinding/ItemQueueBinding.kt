package app.music.player.core.databinding

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.downloader.app.mp3music.R
import com.downloader.app.mp3music.model.ISong

class ItemQueueBinding private constructor(val root: View) {
    private val title: TextView = root.findViewById(R.id.title)
    private val artist: TextView = root.findViewById(R.id.artist)
    private val btnDelete: View = root.findViewById(R.id.btn_delete)

    var item: ISong? = null
        set(value) { field = value; title.text = value?.songTitle; artist.text = value?.songArtist }

    var onClick: View.OnClickListener? = null
        set(value) { field = value; root.setOnClickListener(value); btnDelete.setOnClickListener(value) }

    /** Marks the playing row: highlighted background and a bold title. */
    var playing: Boolean = false
        set(value) {
            field = value
            root.setBackgroundResource(if (value) R.drawable.bg_queue_playing else 0)
            title.setTypeface(null, if (value) Typeface.BOLD else Typeface.NORMAL)
        }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemQueueBinding(inflater.inflate(R.layout.item_queue, parent, attachToParent))
    }
}

/*
 * Queue row: the shared song-row views with btn_delete as its button, plus a playing flag that
 * restyles the row.
 */
package app.music.player.core.databinding

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.downloader.app.mp3music.R

class ItemQueueBinding private constructor(root: View) : SongRowBinding(root, R.id.btn_delete) {
    /** Marks the playing row: highlighted background and a bold title. */
    var playing: Boolean = false
        set(value) {
            field = value
            // Resource 0 removes the background, so a recycled row set to false loses the
            // highlight.
            root.setBackgroundResource(if (value) R.drawable.bg_queue_playing else 0)
            title.setTypeface(null, if (value) Typeface.BOLD else Typeface.NORMAL)
        }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemQueueBinding(inflater.inflate(R.layout.item_queue, parent, attachToParent))
    }
}

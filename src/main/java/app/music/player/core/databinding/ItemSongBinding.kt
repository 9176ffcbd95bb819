/*
 * Inflates item_song and gives SongRowBinding btn_download as the button that shares the row's
 * click listener.
 */
package app.music.player.core.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.downloader.app.mp3music.R

class ItemSongBinding private constructor(root: View) : SongRowBinding(root, R.id.btn_download) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemSongBinding(inflater.inflate(R.layout.item_song, parent, attachToParent))
    }
}

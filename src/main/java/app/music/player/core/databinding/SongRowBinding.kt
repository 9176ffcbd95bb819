package app.music.player.core.databinding

import android.view.View
import android.widget.TextView
import com.downloader.app.mp3music.R
import com.downloader.app.mp3music.model.ISong

/** What the song rows' bindings share: the item's title and artist, and clicks on the row and its button. */
abstract class SongRowBinding(val root: View, buttonId: Int) {
    protected val title: TextView = root.findViewById(R.id.title)
    private val artist: TextView = root.findViewById(R.id.artist)
    /**
     * buttonId must exist in the inflated layout. Otherwise findViewById returns null and this
     * non-null val fails.
     */
    private val button: View = root.findViewById(buttonId)

    /**
     * Setting null clears both texts.
     */
    var item: ISong? = null
        set(value) { field = value; title.text = value?.songTitle; artist.text = value?.songArtist }

    var onClick: View.OnClickListener? = null
        set(value) { field = value; root.setOnClickListener(value); button.setOnClickListener(value) }
}

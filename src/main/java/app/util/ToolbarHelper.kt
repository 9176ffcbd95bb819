package app.util

import androidx.appcompat.widget.Toolbar
import com.downloader.app.mp3music.R

object ToolbarHelper {
    /** Gives the toolbar its navigation button; the caller sets what a click does. */
    @JvmStatic
    fun setup(toolbar: Toolbar) {
        toolbar.setNavigationIcon(R.drawable.ic_nav)
    }
}

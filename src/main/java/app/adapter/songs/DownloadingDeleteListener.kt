/*
 * Forwards a tap on the delete button to its DownloadingInfo; a tap on any other view, or a null
 * view, does nothing.
 */
package app.adapter.songs

import android.view.View
import com.downloader.app.mp3music.R
import com.downloader.app.mp3music.model.DownloadingInfo

class DownloadingDeleteListener(private val info: DownloadingInfo) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (v?.id == R.id.btn_delete) {
            info.clickedDelete()
        }
    }
}

/*
 * Base for the song lists. It wraps ListAdapter so that each submitted list is also copied into
 * items and toggles an optional empty view. It also offers a delete confirmation dialog shared by
 * the subclasses. Click listeners read items rather than the adapter's diffed list, and a
 * confirmed delete goes to the view model's deleteSong.
 */
package app.adapter.songs

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.config.MainActivityViewModel
import com.downloader.app.mp3music.R
import com.downloader.app.mp3music.model.ISong
import com.downloader.app.mp3music.view.ErrorView

abstract class SongListAdapter<T, VH : RecyclerView.ViewHolder?>(diffCallback: DiffUtil.ItemCallback<T>) :
    ListAdapter<T, VH>(diffCallback) {
    /**
     * Refilled right away on each submitList call, while ListAdapter may apply the same list only
     * after its background diff.
     */
    val items: ArrayList<T> = ArrayList()
    /**
     * Optional; when set, it is shown for a null or empty list and hidden otherwise.
     */
    var emptyView: ErrorView? = null

    override fun submitList(list: MutableList<T>?) {
        super.submitList(list)
        items.clear()
        list?.let { items.addAll(list) }

        if (list.isNullOrEmpty()) {
            emptyView?.show()
        } else {
            emptyView?.hide()
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
    }

    fun confirmDelete(
        context: Context,
        song: ISong,
        viewModel: MainActivityViewModel
    ) {
        // The title is HTML-escaped before it goes into the format string, so any markup in a
        // title shows as plain text when the message is parsed as HTML.
        AlertDialog.Builder(context)
            .setTitle(R.string.title_delete_confirm)
            .setMessage(
                context.getString(
                    R.string.msg_delete_song_confirm,
                    TextUtils.htmlEncode(song.songTitle)
                ).toSpanned()
            )
            .setPositiveButton(
                R.string.action_ok,
                ConfirmDeleteListener(
                    viewModel,
                    song
                )
            )
            .setNegativeButton(R.string.action_cancel, DialogCancelListener)
            .show()
    }

    fun clear() {
        // Goes through submitList, so items is emptied and the empty view is shown.
        submitList(ArrayList(emptyList()))
    }

    // Parses the HTML markup of the string into styled text
    @Suppress("DEPRECATION")
    private fun String.toSpanned(): Spanned =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(this)
        }

    class ConfirmDeleteListener(
        private val viewModel: MainActivityViewModel,
        private val song: ISong
    ) :
        DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            viewModel.deleteSong(song)
        }
    }

    object DialogCancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}

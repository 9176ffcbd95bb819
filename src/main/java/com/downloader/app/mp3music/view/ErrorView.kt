package com.downloader.app.mp3music.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.downloader.app.mp3music.R

/**
 * A list's stand-in when it has nothing to show: empty (show), nothing found (showEmpty) or the
 * server failed (showError; the screen's click listener retries).
 */
class ErrorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    fun show() = display(R.string.msg_list_empty)

    fun showEmpty() = display(R.string.msg_nothing_found)

    fun showError() = display(R.string.msg_server_error)

    fun hide() {
        // GONE, so the hidden view takes no room in the layout.
        visibility = View.GONE
    }

    /**
     * text is a string resource id.
     */
    private fun display(text: Int) {
        setText(text)
        visibility = View.VISIBLE
    }
}

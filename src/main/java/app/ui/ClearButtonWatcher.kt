/*
 * Shows a clear icon at the right edge of the EditText while it holds text and removes it when the
 * text is empty. ClearTouchListener reacts to taps on that area.
 */
package app.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.downloader.app.mp3music.R

class ClearButtonWatcher(private val editText: EditText) : TextWatcher {
    override fun beforeTextChanged(
        charSequence: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(
        charSequence: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {
    }

    override fun afterTextChanged(editable: Editable?) {
        // A new drawable is created on every text change; the left, top and bottom drawables are
        // always set to null.
        editText.setCompoundDrawablesWithIntrinsicBounds(
            null,
            null,
            if (editable != null && editable.isNotEmpty()) VectorDrawableCompat.create(
                editText.context.resources, R.drawable.ic_btn_clear, null
            ) else null, null)
    }
}

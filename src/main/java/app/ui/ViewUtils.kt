/*
 * Small view extensions: collapse a sliding-up panel, and drop an EditText's focus and hide the
 * soft keyboard.
 */
package app.ui

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.sothree.slidinguppanel.SlidingUpPanelLayout

fun SlidingUpPanelLayout.collapsed() {
    panelState =
        SlidingUpPanelLayout.PanelState.COLLAPSED
}

fun EditText.hideKeyboard() {
    clearFocus()
    val imm =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            ?: return
    imm.hideSoftInputFromWindow(windowToken, 0)
}

/*
 * When a touch is released at or right of the EditText's right padding edge, it empties the text
 * and consumes the event.
 */
package app.ui

import android.view.MotionEvent
import android.view.View
import android.widget.EditText

class ClearTouchListener(private val editText: EditText) : View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && event.rawX >= editText.right - editText.compoundPaddingRight) {
            editText.setText("")
            return true
        }
        return false
    }
}

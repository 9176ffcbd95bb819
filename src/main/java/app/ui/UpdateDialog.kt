/*
 * Builds the update prompt only when needUpdateApp is true. Each button gets a DialogClickListener
 * with a code, 1 for OK and 0 for cancel, plus a callback holding the current content screen, the
 * activity and the package whose store page OK opens.
 */
package app.ui

import androidx.appcompat.app.AlertDialog
import app.ui.fragment.BaseContentFragment
import com.downloader.app.mp3music.MainActivity
import com.downloader.app.mp3music.R

/**
 * Shows the update dialog when remote config says the app needs an update.
 */
object UpdateDialog {
    @JvmStatic
    fun showIfNeeded(activity: MainActivity, needUpdateApp: Boolean, appPackage: String) {
        if (!needUpdateApp) return
        // as? gives null when the main slot holds no BaseContentFragment. DialogCallback accepts
        // null and then uses the activity as the context.
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_fragment) as? BaseContentFragment
        val callback = BaseContentFragment.DialogCallback(fragment, activity, appPackage)
        AlertDialog.Builder(activity)
            .setTitle(R.string.title_update_app)
            .setMessage(R.string.msg_update_app)
            .setPositiveButton(R.string.action_ok, DialogClickListener(1, callback))
            .setNegativeButton(R.string.action_cancel, DialogClickListener(0, callback))
            .show()
    }
}

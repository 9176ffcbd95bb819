package app.ui.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.downloader.app.mp3music.R
import com.google.android.material.navigation.NavigationView

/**
 * Base of the screens shown in the content slot: fills the drawer's menu and receives the outcome
 * of the update dialog.
 */
abstract class BaseContentFragment : Fragment() {

    /**
     * Called when the screen is selected, including after the update dialog is cancelled.
     */
    abstract fun onSelected()

    /**
     * True once the drawer menu has items, e.g. after setupNavigation. False when the layout has
     * no nav_view.
     */
    fun hasNavigation(activity: FragmentActivity): Boolean =
        (activity.findViewById<NavigationView>(R.id.nav_view)?.menu?.size() ?: 0) > 0

    fun setupNavigation(activity: FragmentActivity) {
        val navView = activity.findViewById<NavigationView>(R.id.nav_view) ?: return
        // inflateMenu adds to the existing items, so a second call adds the menu again. Check
        // hasNavigation first.
        navView.inflateMenu(R.menu.menu_drawer)
        navView.setNavigationItemSelectedListener(NavigationItemListener(activity))
    }

    class NavigationItemListener(private val activity: FragmentActivity) :
        NavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            val fragmentManager = activity.supportFragmentManager
            when (item.itemId) {
                // Home is the bottom of the back stack.
                R.id.nav_home -> fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                // Pushed on the back stack, so Back or Home returns to the screen below.
                R.id.nav_downloaded -> fragmentManager.beginTransaction()
                    .replace(R.id.main_fragment, DownloadedFragment())
                    .addToBackStack(null)
                    .commit()
                // Shown as a dialog, so the content slot stays as it is. It uses the same tag that
                // MainActivity checks.
                R.id.nav_downloads -> DownloadingInfoFragment().show(fragmentManager, "downloading")
            }
            // The activity layout must contain drawer_layout, or this call throws.
            activity.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
            // Returning true shows the item as selected in the drawer.
            return true
        }
    }

    /**
     * Target of the update dialog's buttons: confirming opens the store page of [appPackage];
     * [fragment] is the screen that owned the dialog.
     */
    class DialogCallback(
        @JvmField val fragment: BaseContentFragment?,
        private val activity: Activity,
        private val appPackage: String
    ) {
        fun onConfirm() {
            // Uses the fragment's context while it is attached, and otherwise the activity.
            val context = fragment?.context ?: activity
            // The market: URI needs an app that handles it. Without one, startActivity throws
            // ActivityNotFoundException.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackage")))
        }
    }

    companion object {
        @JvmStatic
        fun handleDialogClick(fragment: BaseContentFragment?) {
            // A null fragment, when none was found as the dialog was built, is ignored.
            fragment?.onSelected()
        }
    }
}

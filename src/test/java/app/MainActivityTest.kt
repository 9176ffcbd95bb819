/*
 * Checks that MainActivity starts with HomeFragment in main_fragment and a visible search button.
 * It then taps the toolbar's navigation button and checks that the drawer ends up open on the
 * start side.
 */
package app

import android.os.Looper
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ui.fragment.HomeFragment
import com.downloader.app.mp3music.MainActivity
import com.downloader.app.mp3music.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.Host
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @Test
    fun startsOnHomeAndNavigationButtonOpensDrawer() {
        Host.setUp()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_fragment) is HomeFragment)
        assertTrue(activity.findViewById<android.view.View>(R.id.btn_search).isShown)

        // The navigation button is taken to be the toolbar's first ImageButton child.
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        repeat(50) { // the drawer settles as it is drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Each computeScroll advances the drawer's settle by the looper time just idled; 50
            // steps of 20 ms give one second.
            drawer.computeScroll()
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
    }
}

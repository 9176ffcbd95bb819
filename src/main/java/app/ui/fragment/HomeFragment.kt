/*
 * Runs the home screen. It sets up the toolbar and makes the search button replace the
 * main_fragment container with a SearchFragment, adding the change to the back stack. Before
 * Lollipop the change uses slide animations; from Lollipop on it shares the search_container card
 * under the name SearchInput. It calls setupNavigation when hasNavigation is false. When hosted by
 * MainActivity it loads a banner and an interstitial ad and makes the toolbar's navigation button
 * open the drawer.
 */
package app.ui.fragment

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import app.util.AdManager
import app.util.ToolbarHelper
import com.downloader.app.mp3music.MainActivity
import com.downloader.app.mp3music.R

class HomeFragment : BaseContentFragment() {
    /**
     * Left empty, so selecting this screen triggers nothing.
     */
    override fun onSelected() {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<Toolbar>(R.id.toolbar).let {
            ToolbarHelper.setup(it)
        }

        activity?.let {
            requireView().findViewById<AppCompatTextView>(R.id.btn_search).apply {
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Inside onClick, it still refers to the activity from the outer let,
                        // because the click parameter is named view.
                        val transaction = it.supportFragmentManager.beginTransaction()
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            // The four animations are, in order, enter, exit, pop-enter and
                            // pop-exit, so going back slides the opposite way.
                            transaction.setCustomAnimations(
                                R.anim.slide_in_right,
                                R.anim.slide_out_left,
                                R.anim.slide_in_left,
                                R.anim.slide_out_right
                            )
                        }
                        transaction
                            .replace(
                                R.id.main_fragment,
                                SearchFragment()
                            )
                            .addToBackStack(null)
                        // Shared-element transitions need Lollipop, so on older devices only the
                        // custom animations above apply.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            transaction.addSharedElement(
                                requireView().findViewById<CardView>(R.id.search_container),
                                "SearchInput"
                            )
                        }
                        // commit schedules the transaction; the fragment swap happens later on the
                        // main thread, not inside this call.
                        transaction.commit()
                    }
                })
            }
            // setupNavigation runs only when hasNavigation reports none for this activity, which
            // avoids a second setup when the fragment is recreated.
            if(!hasNavigation(it)) {
                setupNavigation(it)
            }

            // Ads and the drawer button are wired only for a MainActivity host; any other host
            // gets just the search button and toolbar.
            if (it is MainActivity) {
                AdManager.loadBanner(it.findViewById<FrameLayout>(R.id.ad_container), "YOUR_PLACEMENT_ID")
                AdManager.loadInterstitial()
                AdManager.showInterstitial()
                // This listener is attached only inside the MainActivity check, so the cast in
                // HomeNavigationClickListener holds.
                requireView().findViewById<Toolbar>(R.id.toolbar)
                    .setNavigationOnClickListener(HomeNavigationClickListener(it))
            }
        }
    }

    /**
     * Only delegates to the superclass.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    class HomeNavigationClickListener(private val activity: FragmentActivity) : View.OnClickListener {
        override fun onClick(view: View) {
            (activity as MainActivity).openDrawer()
        }
    }
}

// Stand-in for the ad service (no ad network here): the banner slot shows a plain placeholder;
// the interstitial calls and refresh show nothing.
package app.util

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.downloader.app.mp3music.R

object AdManager {
    fun loadBanner(container: FrameLayout, placementId: String) {
        // Clears earlier content, so repeated calls leave a single placeholder.
        container.removeAllViews()
        // 50 dp in pixels, e.g. density 2.0 gives 100 px.
        val height = (50 * container.resources.displayMetrics.density).toInt()
        container.addView(TextView(container.context).apply {
            text = "Ad"
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.bg_ad_placeholder)
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
    }

    fun loadInterstitial() {}

    fun showInterstitial() {}

    fun refresh() {}
}

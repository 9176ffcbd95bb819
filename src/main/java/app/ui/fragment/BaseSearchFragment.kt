/*
 * Runs a shared search screen. It inflates the search layout, puts a SearchResultAdapter built
 * from the activity's MainActivityViewModel on the list, and leaves the network call to a subclass
 * through requestSearch. startSearch clears the old results, hides the error view, calls
 * requestSearch and then shows the spinner. In SearchServerFragment, the response listener later
 * hides the spinner and fills the adapter or the error view. Tapping the error view retries with
 * the view model's pending query, and onDestroyView cancels queued requests tagged with
 * screenName.
 */
package app.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.songs.SearchResultAdapter
import app.config.MainActivityViewModel
import com.downloader.app.mp3music.api.VolleyClient
import app.viewmodel.ViewModels
import com.downloader.app.mp3music.App
import com.downloader.app.mp3music.R
import com.downloader.app.mp3music.view.ErrorView

/**
 * A fragment representing a list of Items.
 */
abstract class BaseSearchFragment : Fragment(), SearchHost {
    /**
     * Set only in onViewCreated and only while an activity is attached; reading it before then
     * throws UninitializedPropertyAccessException.
     */
    lateinit var mainActivityViewModel: MainActivityViewModel
    /**
     * Like the view model, assigned in onViewCreated, so calling startSearch earlier fails at
     * adapter.clear().
     */
    lateinit var adapter: SearchResultAdapter

    /**
     * Tag for this screen's network requests; onDestroyView cancels every queued request carrying it.
     */
    abstract val screenName: String
    /**
     * Called by startSearch after the list and error view are reset and before the spinner is
     * shown.
     */
    abstract fun requestSearch(query: String)

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_server, container, false)
    }

    /**
     * Open so subclasses can add steps, but an override that skips this body also skips the reset
     * and the spinner.
     */
    open fun startSearch(query: String) {
        adapter.clear()
        // requireView throws IllegalStateException if the view has already been destroyed.
        requireView().findViewById<ErrorView>(R.id.error_view).hide()
        requestSearch(query)
        requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no activity attached, nothing is wired and both lateinit fields stay unset.
        activity?.let { activity ->
            mainActivityViewModel = ViewModels.getMainViewModel(activity)

            requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
                layoutManager = LinearLayoutManager(activity)
            }

            requireView().findViewById<RecyclerView>(R.id.recycler_view)
                .setHasFixedSize(true)

            adapter = SearchResultAdapter(mainActivityViewModel)

            requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
                // The qualifier is needed because inside apply a bare adapter would mean the
                // RecyclerView's own adapter property.
                adapter = this@BaseSearchFragment.adapter
            }

            requireView().findViewById<ErrorView>(R.id.error_view).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    // The clicked view is the ErrorView itself, hidden here before startSearch
                    // calls hide() on it again.
                    view.visibility = View.GONE
                    startSearch(mainActivityViewModel.getPendingQuery())
                }
            })
        }
    }

    /**
     * Drops requests still in flight when the view goes, so their late responses cannot reach a
     * later view.
     */
    override fun onDestroyView() {
        VolleyClient
                .getInstance(App.application().applicationContext)
                .requestQueue
                .cancelAll(screenName)
        // Cancelling happens before super, while the fragment still has its view.
        super.onDestroyView()
    }
}

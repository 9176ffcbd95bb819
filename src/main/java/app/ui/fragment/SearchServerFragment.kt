/*
 * Runs the search screen for one server. requestSearch cancels this screen's earlier requests,
 * appends the query to the app's fifthServerUrl and sends a GET SearchStringRequest, tagged with
 * screenName and carrying a device id, through the shared Volley queue. The listener hides the
 * spinner and then shows the songs in the adapter, or the empty state, or on failure the error
 * state.
 */
package app.ui.fragment

import android.view.View
import android.widget.ProgressBar
import com.android.volley.Request
import com.android.volley.VolleyError
import com.downloader.app.mp3music.App
import com.downloader.app.mp3music.R
import com.downloader.app.mp3music.model.ISong
import com.downloader.app.mp3music.view.ErrorView
import app.network.SearchErrorListener
import app.network.SearchRequest
import app.network.SearchResponseListener
import app.network.SearchStringRequest
import app.network.SearchSuccessListener
import com.downloader.app.mp3music.api.VolleyClient
import com.downloader.app.mp3music.utils.network.DeviceIdProvider

/**
 * A fragment representing a list of Items.
 */
class SearchServerFragment : BaseSearchFragment() {
    /**
     * Also the cancel tag in requestSearch, so onDestroyView and new searches cancel the same
     * requests.
     */
    override val screenName: String = "FifthServerFragment"

    /**
     * Each call builds a new listener and request, so only the listener of the latest uncancelled
     * request updates the screen.
     */
    override fun requestSearch(query: String) {
        val songsResponseListener = object : SearchResponseListener {
            override fun onResponse(data: Any) {
                // The response data is cast unchecked to List of ISong; another type would throw
                // ClassCastException.
                val songs = data as List<ISong>
                // view is null once the view is destroyed, so these view updates are skipped then,
                // while adapter.submitList below still runs.
                view?.findViewById<ProgressBar>(R.id.loading)?.visibility = View.GONE

                // An empty result shows the empty state and leaves the adapter as startSearch
                // cleared it.
                if(songs.isEmpty()) {
                    view?.findViewById<ErrorView>(R.id.error_view)?.showEmpty()
                } else {
                    adapter.submitList(ArrayList(songs))
                }
            }

            override fun onErrorResponse(error: VolleyError) {
                error.printStackTrace()
                view?.findViewById<ProgressBar>(R.id.loading)?.visibility = View.GONE
                view?.findViewById<ErrorView>(R.id.error_view)?.showError()
            }
        }
        val searchRequest = SearchRequest(query)
        // Cancelling before adding means that typing "ab" and then "abc" drops the "ab" request,
        // so only the newest search answers.
        val cancelTag = screenName
        VolleyClient.getInstance(App.application().applicationContext)
            .requestQueue
            .cancelAll(cancelTag)
        val url = App.application().fifthServerUrl + searchRequest.query
        val searchStringRequest = SearchStringRequest(
            request = searchRequest,
            url = url,
            listener = songsResponseListener,
            mMethod = Request.Method.GET,
            mUrl = url,
            mSuccessListener = SearchSuccessListener(searchRequest, songsResponseListener),
            mErrorListener = SearchErrorListener(searchRequest, songsResponseListener)
        ).apply {
            deviceId = DeviceIdProvider.deviceId()
            // mTag carries the same tag that cancelAll uses, both here and in onDestroyView.
            mTag = cancelTag
        }
        VolleyClient
            .getInstance(App.application().applicationContext)
            .requestQueue
            .add(searchStringRequest)
    }

    /**
     * Only delegates to the superclass, which cancels the tagged requests.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}

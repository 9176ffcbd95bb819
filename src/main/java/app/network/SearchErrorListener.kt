package app.network

import com.android.volley.Response
import com.android.volley.VolleyError

/**
 * Hands a failed search on to the listener.
 */
class SearchErrorListener(
    private val request: SearchRequest,
    private val listener: SearchResponseListener
) : Response.ErrorListener {
    /**
     * Passes the Volley error on unchanged.
     */
    override fun onErrorResponse(error: VolleyError) {
        listener.onErrorResponse(error)
    }
}

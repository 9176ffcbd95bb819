package app.network

import com.android.volley.VolleyError

/**
 * Receives the outcome of a search: the parsed songs, or the error.
 */
interface SearchResponseListener {
    /**
     * data is the List<ISong> that SearchSuccessListener passes. It is empty when the server sends
     * none.
     */
    fun onResponse(data: Any)

    fun onErrorResponse(error: VolleyError)
}

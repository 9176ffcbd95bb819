package app.network

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.downloader.app.mp3music.utils.network.DeviceIdProvider

/**
 * The search's Volley request for mUrl (the caller passes the same address as url). It sends the
 * device id and a User-Agent as headers. `mTag` is the request's Volley tag, so
 * RequestQueue.cancelAll(mTag) cancels it.
 */
class SearchStringRequest(
    request: SearchRequest,
    url: String,
    listener: SearchResponseListener,
    mMethod: Int,
    mUrl: String,
    mSuccessListener: Response.Listener<String>,
    mErrorListener: Response.ErrorListener
) : StringRequest(mMethod, mUrl, mSuccessListener, mErrorListener) {
    /**
     * Read each time Volley asks for headers, so set it before the request is queued.
     */
    var deviceId: String = ""

    var mTag: String? = null
        set(value) {
            field = value
            tag = value
        }

    /**
     * Builds a new map on each call, with a User-Agent picked at random each time. random() throws
     * on an empty list.
     */
    override fun getHeaders(): MutableMap<String, String> = hashMapOf(
        "Device-Id" to deviceId,
        "User-Agent" to DeviceIdProvider.getUserAgents().random()
    )
}

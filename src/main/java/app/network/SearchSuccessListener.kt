package app.network

import com.android.volley.Response
import com.android.volley.VolleyError
import com.downloader.app.mp3music.model.ISong
import com.downloader.app.mp3music.model.ThirdSong
import com.google.gson.Gson
import com.google.gson.JsonParseException

/**
 * Parses the server's answer (a JSON array of songs) into a List<ISong> of ThirdSong for the
 * listener. An answer that isn't such JSON goes to the listener as an error.
 */
class SearchSuccessListener(
    private val request: SearchRequest,
    private val listener: SearchResponseListener
) : Response.Listener<String> {
    override fun onResponse(response: String?) {
        val songs: List<ISong> = try {
            // A null or empty body parses to null, which gives an empty list rather than an error.
            Gson().fromJson(response, Array<ThirdSong>::class.java)?.toList() ?: emptyList()
        } catch (e: JsonParseException) {
            listener.onErrorResponse(VolleyError(e))
            // Returns so that a failed parse is never also reported as a result.
            return
        }
        listener.onResponse(songs)
    }
}

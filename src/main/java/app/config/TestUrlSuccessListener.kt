/*
 * Success callback for a server probe that stores the probed server's prefix whenever a response
 * arrives and the prefix is not blank.
 */
package app.config

import com.android.volley.Response
import com.downloader.app.mp3music.utils.prefs.PreferenceStore

class TestUrlSuccessListener(private val url: String, private val value: String) : Response.Listener<String> {
    override fun onResponse(response: String?) {
        if (value.isNotBlank())
            PreferenceStore.getInstance().put("PREF_URL_URL", value)
    }
}

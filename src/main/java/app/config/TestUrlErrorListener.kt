/*
 * Error callback for a server probe that only prints the Volley error.
 */
package app.config

import com.android.volley.Response
import com.android.volley.VolleyError

class TestUrlErrorListener(private val url: String): Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        error?.printStackTrace()
    }

}

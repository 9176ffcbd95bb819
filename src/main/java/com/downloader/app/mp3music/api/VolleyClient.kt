package com.downloader.app.mp3music.api

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * Holds the app's one Volley RequestQueue. The queue belongs to the application it was made for;
 * a call with another application (a new process's, or a new one under test) replaces it.
 */
class VolleyClient private constructor(private val appContext: Context) {
    /**
     * Built from the application context, so the queue never holds on to an activity.
     */
    val requestQueue: RequestQueue = Volley.newRequestQueue(appContext)

    companion object {
        private var instance: VolleyClient? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): VolleyClient {
            val appContext = context.applicationContext
            val current = instance
            // Reused only while the caller's application is the very object the queue was made
            // for.
            if (current != null && current.appContext === appContext) return current
            // The replaced queue is stopped so its dispatcher threads end.
            current?.requestQueue?.stop()
            return VolleyClient(appContext).also { instance = it }
        }
    }
}

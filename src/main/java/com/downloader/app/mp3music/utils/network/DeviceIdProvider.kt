package com.downloader.app.mp3music.utils.network

import com.android.volley.DefaultRetryPolicy
import com.android.volley.RetryPolicy
import com.downloader.app.mp3music.utils.prefs.PreferenceStore
import java.util.UUID

/**
 * What the app's requests tell the servers about the device: its id (made once, then kept in the
 * preferences), the User-Agents to send, and the retry policy.
 */
object DeviceIdProvider {
    private const val PREF_DEVICE_ID = "PREF_DEVICE_ID"

    private val userAgents = listOf(
        "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36",
        "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Mobile Safari/537.36",
        "Mozilla/5.0 (Android 12; Mobile; rv:120.0) Gecko/120.0 Firefox/120.0"
    )

    /**
     * Synchronized so two first calls cannot each make and store a different id.
     */
    @Synchronized
    fun deviceId(): String {
        val stored = PreferenceStore.getInstance().get(PREF_DEVICE_ID, String::class.java)
        // A blank stored id counts as unset and is replaced.
        if (!stored.isNullOrBlank()) return stored
        val id = UUID.randomUUID().toString()
        PreferenceStore.getInstance().putString(PREF_DEVICE_ID, id)
        return id
    }

    fun getUserAgents(): List<String> = userAgents

    /**
     * 10 s for the first try and one retry; Volley grows the timeout by itself times the
     * multiplier, so the retry gets 20 s.
     */
    fun getRetryPolicy(): RetryPolicy = DefaultRetryPolicy(10_000, 1, 1f)
}

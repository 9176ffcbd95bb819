/*
 * Stores itself in a static field in onCreate, so the companion accessors reach the application
 * from any code. The server settings are read from string resources each time they are accessed,
 * so they are never cached.
 */
package com.downloader.app.mp3music

import android.app.Application

/**
 * The application. Server addresses are settings: string resources in res/values/servers.xml.
 */
class App : Application() {

    val thirdBaseServerUrl: String
        get() = getString(R.string.third_base_server_url)

    val fifthServerUrl: String
        get() = getString(R.string.fifth_server_url)

    override fun onCreate() {
        super.onCreate()
        // Must run before any accessor: application() and getInstance() read this field.
        instance = this
    }

    fun getThirdServerStreamUrl(): String = getString(R.string.third_server_stream_url)

    fun getThirdServerDefaultStreamUrl(): String = getString(R.string.third_server_default_stream_url)

    fun getThirdServerDefaultKey(): String = getString(R.string.third_server_default_key)

    fun getThirdServerImageUrl(): String = getString(R.string.third_server_image_url)

    companion object {
        // Reading it before App.onCreate throws UninitializedPropertyAccessException.
        private lateinit var instance: App

        @JvmStatic
        fun application(): App = instance

        // Returns the same instance as application().
        @JvmStatic
        fun getInstance(): App = instance
    }
}

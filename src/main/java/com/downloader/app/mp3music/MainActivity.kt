package com.downloader.app.mp3music

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import app.notification.DownloadNotifier
import app.ui.RemoteConfigListener
import app.ui.fragment.DownloadingInfoFragment
import app.ui.fragment.HomeFragment
import app.ui.fragment.PlayerFragment
import app.viewmodel.ViewModels
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * The launcher: Home in the content slot, the player in the sliding panel, the drawer. Starts the
 * server status check, the remote-config check, and the download of each song published through
 * currentSong.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Only on first creation. After recreation the fragment manager restores both fragments.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_fragment, HomeFragment())
                .replace(R.id.player_fragment, PlayerFragment())
                .commit()
        }

        // Activity-scoped, so this is the same instance the fragments get.
        val vm = ViewModels.getMainViewModel(this)
        vm.checkStatus()

        // A push may name the package to compare with; otherwise remote config names it.
        val pushAppPackage = intent.getStringExtra("pushAppPackage") ?: ""
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // Bound to this activity, so the listener is removed if the activity stops before the
        // fetch completes.
        remoteConfig.fetchAndActivate().addOnCompleteListener(
            this,
            RemoteConfigListener(this, pushAppPackage, remoteConfig, packageName, packageName)
        )

        // The activity is the lifecycle owner, so observing ends when it is destroyed.
        vm.getCurrentSong().observe(this, Observer { song ->
            DownloadNotifier.startDownload(song, vm)
            // The tag check keeps dialogs from stacking. showNow commits at once, so the next
            // song's check already sees it.
            if (supportFragmentManager.findFragmentByTag("downloading") == null) {
                DownloadingInfoFragment().showNow(supportFragmentManager, "downloading")
            }
        })
    }

    fun openDrawer() {
        findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
    }
}

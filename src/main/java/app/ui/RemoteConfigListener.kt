/*
 * On success, it takes the package from pushAppPackage if that is not blank, otherwise from remote
 * config, and reads the installed versionCode. On failure, it compares only the package given to
 * the constructor. Dev values are logged but play no part in the decision.
 */
package app.ui

import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.Log
import com.downloader.app.mp3music.MainActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Compares the package and version code from remote config with the installed app and passes the
 * result to UpdateDialog.showIfNeeded.
 */
class RemoteConfigListener internal constructor(
    private val activity: MainActivity,
    private val pushAppPackage: String,
    private val remoteConfig: FirebaseRemoteConfig,
    private var firebaseConfig: String,
    private val appPackage: String
) : OnCompleteListener<Boolean> {

    override fun onComplete(task: Task<Boolean>) {
        var needUpdateApp = false
        if (task.isSuccessful) {
            Log.d(TAG, "Task: ${task.isSuccessful}")
            if (task.isSuccessful) {
                // A non-blank pushAppPackage overrides both remote package keys.
                val remoteAppPackageDev = if (pushAppPackage.isBlank()) remoteConfig.getString(APP_PACKAGE_DEV) else pushAppPackage
                val remoteAppPackageRelease = if (pushAppPackage.isBlank()) remoteConfig.getString(APP_PACKAGE_RELEASE) else pushAppPackage
                // From here on the release package is the one compared with and offered.
                firebaseConfig = remoteAppPackageRelease
                val remoteVersionCodeDev = remoteConfig.getLong(VERSION_CODE_DEV)
                // Firebase returns 0 for a missing long key, so with a matching package a missing
                // release version code never triggers an update.
                val remoteVersionCodeRelease = remoteConfig.getLong(VERSION_CODE_RELEASE)
                var status = String.format(
                        "remoteAppPackageDev: %s - remoteAppPackageRelease: %s - remoteVersionCodeDev: %s - remoteVersionCodeRelease: %s",
                        remoteAppPackageDev,
                        firebaseConfig,
                        remoteVersionCodeDev,
                        remoteVersionCodeRelease)
                Log.d(TAG, status)

                var versionCodeDevice = 0
                try {
                    // Uses the int versionCode field of the installed package.
                    versionCodeDevice = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                    // If the app's own package info cannot be read, no dialog is shown.
                    return
                }

                status = String.format("appPackageDevice: %s - versionCodeDevice: %s", appPackage, versionCodeDevice)
                Log.d(TAG, status)

                // An update is needed unless the package matches and the installed version is current
                needUpdateApp = !(TextUtils.equals(firebaseConfig, appPackage) && remoteVersionCodeRelease <= versionCodeDevice)
                // Example: package names match, the remote release is 12 and the device has 10, so
                // 12 <= 10 is false and needUpdateApp is true; with a device at 12 it is false.
                UpdateDialog.showIfNeeded(activity, needUpdateApp, firebaseConfig)
                Log.d(TAG, "needUpdateApp: $needUpdateApp")
            }
        } else {
            // A failed fetch uses the constructor's firebaseConfig and ignores version codes.
            needUpdateApp = !TextUtils.equals(firebaseConfig, appPackage)
            UpdateDialog.showIfNeeded(activity, needUpdateApp, firebaseConfig)
        }
    }

    private companion object {
        /**
         * Remote config keys read in onComplete.
         */
        const val APP_PACKAGE_DEV = "app_package_dev"
        const val APP_PACKAGE_RELEASE = "app_package_release"
        const val VERSION_CODE_DEV = "version_code_dev"
        const val VERSION_CODE_RELEASE = "version_code_release"
        const val TAG = "RemoteConfig"
    }

}

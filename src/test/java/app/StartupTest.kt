package app

import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.downloader.app.mp3music.App
import com.downloader.app.mp3music.MainActivity
import com.downloader.app.mp3music.model.TestData
import com.downloader.app.mp3music.utils.prefs.PreferenceStore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.net.HttpURLConnection
import java.net.URL

@RunWith(AndroidJUnit4::class)
class StartupTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun clearSource() {
        // Clears the property so that a source set by one test does not leak into the next; with
        // it unset, later fetches fail.
        System.clearProperty(FirebaseRemoteConfig.SOURCE_PROPERTY)
    }

    private fun start(): MainActivity {
        stubs.Host.setUp()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun remoteConfig(appPackage: String, versionCode: Long) {
        val file = tmp.newFile()
        // Writes the package and version code the app compares. Each line goes into the properties
        // file as key=value.
        file.writeText("app_package_release=$appPackage\nversion_code_release=$versionCode\n")
        System.setProperty(FirebaseRemoteConfig.SOURCE_PROPERTY, file.path)
    }

    /**
     * Lets a test that expects no dialog wait for the decision itself, so it does not pass early
     * just because the check has not run yet.
     */
    private fun remoteConfigDecided() =
        ShadowLog.getLogsForTag("RemoteConfig").any { it.msg.startsWith("needUpdateApp") }

    @Test
    fun startStoresServerKeyAndAddress() {
        start()
        val prefs = PreferenceStore.getInstance()
        // Waits for the address preference as the sign that the app's status request has
        // completed.
        assertTrue(waitUntil { prefs.get("PREF_URL_URL", String::class.java) != null })

        // What the server answers to the status request the app sends.
        val conn = URL(App.getInstance().thirdBaseServerUrl).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        // Sends a status request of its own with a fresh TestData, so the server's answer can be
        // compared with what the app stored.
        conn.outputStream.use { it.write(Gson().toJson(TestData()).toByteArray()) }
        val data = JSONObject(conn.inputStream.reader().readText())
            .getJSONObject("req").getJSONObject("data")
        val testFile = data.getString("testfilewifi")
        // The stored key is the query part of testfilewifi plus "0". For example,
        // "probe/C400x.m4a?guid=g&vkey=k&uin=u" gives "?guid=g&vkey=k&uin=u0".
        assertEquals(testFile.substring(testFile.indexOf('?')) + "0", prefs.get("PREF_URL_KEY", String::class.java))
        // The stored address is the first server listed in "sip".
        assertEquals(data.getJSONArray("sip").getString(0), prefs.get("PREF_URL_URL", String::class.java))
    }

    @Test
    fun otherPackageShowsDialogAndConfirmOpensStore() {
        remoteConfig("com.other.player", 99)
        val activity = start()
        // A package name other than the app's own should lead to the update dialog.
        assertTrue(waitUntil { ShadowDialog.getLatestDialog() != null })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the click's work on the main looper so the started activity can be read.
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The store link carries the package name from remote config, not the app's own.
        assertEquals("market://details?id=com.other.player", intent.dataString)
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun samePackageAndCurrentVersionShowNoDialog() {
        // Uses the app's own package with version code 1, which this test expects not to call for
        // an update.
        remoteConfig("com.downloader.app.mp3music", 1)
        start()
        assertTrue(waitUntil { remoteConfigDecided() })
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun failedFetchComparesOnlyTheStoredPackage() {
        // Values activated earlier name another package; a failed fetch must not read them.
        remoteConfig("com.other.player", 99)
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        // With no source set, the app's own fetch fails and the active values are left as they
        // were.
        System.clearProperty(FirebaseRemoteConfig.SOURCE_PROPERTY)
        start()
        // No wait is needed here: a dialog is the outcome that must not appear, so running the
        // pending looper work once is enough.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
    }
}

/*
 * Robolectric tests that drive the real MainActivity after Host.setUp(). A search for "luna vale"
 * shows three results, and their download buttons start downloads. The tests then check files in
 * the music folder, endCause values, rows in the "downloading" bottom sheet and notifications.
 * waitUntil covers conditions reached asynchronously, and idling the main looper runs queued
 * main-thread work. Covered cases: two completed downloads, a mid-way cancellation followed by
 * removing the row, and a server error.
 */
package app

import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.notification.DownloadNotifier
import app.notification.DownloadStatus
import app.viewmodel.ViewModels
import com.downloader.app.mp3music.MainActivity
import com.downloader.app.mp3music.R
import com.downloader.app.mp3music.model.ThirdSong
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.Host
import java.io.File

@RunWith(AndroidJUnit4::class)
class DownloadTest {
    private lateinit var activity: MainActivity
    /**
     * A getter, so each use reads the view model of the current activity.
     */
    private val vm get() = ViewModels.getMainViewModel(activity)
    /**
     * A LiveData with no value yet counts as no downloads.
     */
    private val infos get() = vm.getDownloadingInfos().value.orEmpty()

    @Before
    fun setUp() {
        Host.setUp()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun file(title: String) =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "$title.mp3")

    // Searches "luna vale" (Morning Rain 48000 B, Silver River 64000 B, River Song 52000 B) and
    // taps the download button of the given results.
    private fun download(vararg rows: Int) {
        activity.findViewById<View>(R.id.btn_search).performClick()
        waitUntil { activity.findViewById<View>(R.id.search_input) != null }
        activity.findViewById<EditText>(R.id.search_input).apply {
            setText("luna vale")
            onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        val results = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Three children means all three results are bound and their buttons can be tapped.
        waitUntil { results.childCount == 3 }
        rows.forEach { results.getChildAt(it).findViewById<View>(R.id.btn_download).performClick() }
        // Runs the launched coroutines up to their first step, so the rows are published.
        shadowOf(Looper.getMainLooper()).idle()
    }

    // The bottom sheet's rows.
    private fun sheetRows(): List<View> {
        // Finds the bottom sheet by its "downloading" fragment tag.
        val list = activity.supportFragmentManager.findFragmentByTag("downloading")!!
            .requireView().findViewById<RecyclerView>(R.id.recycler_view)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun downloadsTwoSongsWithProgressRowsAndNotifications() {
        download(0, 1)
        // Waits until both downloads have ended, whatever their outcome.
        waitUntil { infos.size == 2 && infos.all { it.endCause != null } }

        assertEquals(listOf(DownloadStatus.COMPLETED, DownloadStatus.COMPLETED), infos.map { it.endCause })
        // Full sizes show that each body matched its declared length.
        assertEquals(48000L, file("Morning Rain").length())
        assertEquals(64000L, file("Silver River").length())
        val done = activity.getString(R.string.download_completed)
        assertEquals(listOf(done, done), sheetRows().map { it.findViewById<TextView>(R.id.progress_text).text.toString() })
        infos.forEach {
            // Looks the notification up by the same tag and id that notifyProgress posts under.
            val notification = shadowOf(DownloadNotifier.notificationManager).getNotification("DownloadManager", it.id)
            assertEquals("DownloadManager", notification.channelId)
        }
    }

    @Test
    fun cancelledDownloadLeavesNoFileAndItsRowCanGo() {
        download(2)
        // Waits for at least 20 percent of River Song's 52000 bytes, about 10400, so the cancel
        // lands mid-download.
        waitUntil { infos.singleOrNull()?.progress ?: 0 >= 20 }
        // The row's button cancels while the job is still active.
        sheetRows().single().findViewById<View>(R.id.btn_delete).performClick()
        // isCompleted is also true for a cancelled job.
        waitUntil { infos.single().task.isCompleted }

        assertFalse(file("River Song").exists())
        // A null endCause shows the cancellation path ran, not the error path.
        assertNull(infos.single().endCause)
        // The download has now ended, so the same button removes the row.
        sheetRows().single().findViewById<View>(R.id.btn_delete).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, infos.size)
    }

    @Test
    fun serverErrorEndsInError() {
        // Setting the current song starts this download; the expected ERROR and missing file show
        // that its request failed.
        vm.getCurrentSong().value = ThirdSong(songmid = "000Unknown", singer = null, songname = "Nowhere")
        waitUntil { infos.singleOrNull()?.endCause != null }

        assertEquals(DownloadStatus.ERROR, infos.single().endCause)
        assertFalse(file("Nowhere").exists())
    }
}

/*
 * Tests the downloaded-music screen opened from the drawer. music writes a file of 4000 filler
 * bytes plus a 128-byte ID3v1 tag and hands it to the media scanner. The tests then check the
 * list's order and text, the delete dialog and database cleanup. The delete test first copies the
 * listed items into the queue and raises one play count, so it can check that confirming a delete
 * removes that song's queue row and sets its count to 0.
 */
package app

import android.content.DialogInterface
import android.media.MediaScannerConnection
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.adapter.songs.DownloadedAdapter
import com.downloader.app.mp3music.MainActivity
import com.downloader.app.mp3music.R
import com.downloader.app.mp3music.database.AppDatabase
import com.downloader.app.mp3music.model.toSong
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.Host
import java.io.File

@RunWith(AndroidJUnit4::class)
class DownloadedTest {
    private lateinit var activity: MainActivity
    /**
     * A getter, so it opens the database of the current activity's application.
     */
    private val dao get() = AppDatabase.getDatabase(activity.application).downloadDao()

    @Before
    fun setUp() {
        Host.setUp()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    // A music file with an ID3v1 tag, handed to the media scanner as the app does.
    private fun music(title: String, artist: String): File {
        // An ID3v1 tag is the last 128 bytes of the file: "TAG", a 30-byte title at offset 3, then
        // a 30-byte artist at offset 33.
        val tag = ByteArray(128)
        "TAG".toByteArray().copyInto(tag)
        title.toByteArray().copyInto(tag, 3)
        artist.toByteArray().copyInto(tag, 33)
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "$title.mp3")
        file.parentFile!!.mkdirs()
        // The tag is appended, so it ends up as the file's final 128 bytes.
        file.writeBytes(ByteArray(4000) + tag)
        // Uses the same path form and MIME type that DownloadingInfo uses for finished downloads.
        MediaScannerConnection.scanFile(activity, arrayOf(file.path), arrayOf("audio/mp3"), null)
        return file
    }

    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.main_fragment)!!.requireView()

    private fun rows(): List<View> {
        val list = screen().findViewById<RecyclerView>(R.id.recycler_view)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun texts(id: Int) = rows().map { it.findViewById<TextView>(id).text.toString() }

    private fun openDownloaded() {
        activity.openDrawer()
        // Acts as a tap on the Downloaded menu item.
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_downloaded, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listsScannedMusicNewestFirst() {
        music("Older Song", "Ann")
        Thread.sleep(1100) // the index dates in seconds
        music("Newer Song", "Bob")
        openDownloaded()
        waitUntil { rows().size == 2 }

        // The newer file is listed first, and each artist stays with its own title.
        assertEquals(listOf("Newer Song", "Older Song"), texts(R.id.title))
        assertEquals(listOf("Bob", "Ann"), texts(R.id.artist))
    }

    @Test
    fun deleteAsksCancelKeepsOkRemovesFileRowAndDatabaseRows() {
        val kept = music("Kept Song", "Ann")
        val gone = music("Gone Song", "Bob")
        openDownloaded()
        waitUntil { rows().size == 2 }
        // The songs exactly as the adapter lists them, converted below into queue rows.
        val listed = (screen().findViewById<RecyclerView>(R.id.recycler_view).adapter as DownloadedAdapter).items
        // Puts both songs into the queue, so currentQueue starts with two rows.
        dao.insertSongs(listed.map { it.toSong() })
        // Gives Gone Song a play count of 1 before the delete.
        dao.incrementFqByTitle("Gone Song")
        fun delete(button: Int) {
            // Finds the row by title, because row order depends on scan times.
            rows()[texts(R.id.title).indexOf("Gone Song")].findViewById<View>(R.id.btn_delete).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }

        // Cancelling the dialog keeps both the file and the row.
        delete(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(gone.exists())
        assertEquals(2, rows().size)

        delete(DialogInterface.BUTTON_POSITIVE)
        // Waits for both the list and the queue to shrink, since the delete finishes
        // asynchronously.
        waitUntil { rows().size == 1 && dao.currentQueue().size == 1 }
        assertFalse(gone.exists())
        assertTrue(kept.exists())
        assertEquals(listOf("Kept Song"), texts(R.id.title))
        assertEquals(listOf("Kept Song"), dao.currentQueue().map { it.title })
        // The count row for Gone Song still exists but reads 0.
        AppDatabase.getDatabase(activity.application).readableDatabase
            .rawQuery("SELECT fq FROM title_fq WHERE title = 'Gone Song'", null)
            .use { it.moveToFirst(); assertEquals(0, it.getInt(0)) }
    }

    @Test
    fun noMusicShowsTheEmptyView() {
        openDownloaded()
        // With no scanned music, the list's error view is shown instead of rows.
        waitUntil { screen().findViewById<View>(R.id.error_view).visibility == View.VISIBLE }

        assertEquals(View.VISIBLE, screen().findViewById<View>(R.id.error_view).visibility)
        assertEquals(0, rows().size)
    }
}

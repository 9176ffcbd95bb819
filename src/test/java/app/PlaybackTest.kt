/*
 * Drives playback through the UI. setUp searches "luna vale", taps the second of three results and
 * waits until the service's session reports playing. The tests then read state and metadata
 * through the MediaSessionConnection's controller and tap buttons in player_fragment. Media ids
 * 1001, 1002 and 1006 are the three results in order, so one tap queued all three and played the
 * tapped one. Covered: pause and resume, next and previous, the repeat and shuffle cycles, and the
 * queue list's marking, tapping and deleting.
 */
package app

import android.graphics.Typeface
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID
import android.support.v4.media.session.PlaybackStateCompat.*
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.viewmodel.ViewModels
import com.downloader.app.mp3music.MainActivity
import com.downloader.app.mp3music.R
import com.downloader.app.mp3music.database.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import stubs.Host

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h800dp") // room for the queue's rows
class PlaybackTest {
    private lateinit var activity: MainActivity
    /**
     * A getter, because the controller exists only after the browser has connected.
     */
    private val controller get() = ViewModels.mediaSessionConnection().mediaController
    private val player get() = activity.supportFragmentManager.findFragmentById(R.id.player_fragment)!!.requireView()

    // Searches a singer with three songs and taps the second result.
    @Before
    fun setUp() {
        Host.setUp()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btn_search).performClick()
        idle()
        val input = activity.findViewById<EditText>(R.id.search_input)
        input.setText("luna vale")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { rows(activity.findViewById(R.id.recycler_view)).size == 3 }
        rows(activity.findViewById(R.id.recycler_view))[1].performClick()
        // Every test starts with the second result already playing.
        waitUntil { state() == STATE_PLAYING }
    }

    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }

    /**
     * Null until the controller has a playback state.
     */
    private fun state() = controller.playbackState?.state

    private fun text(id: Int) = player.findViewById<TextView>(id).text.toString()

    private fun tap(id: Int) {
        player.findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun tappedSongPlaysPlayTogglesPauseNextAndPreviousSkip() {
        assertEquals(STATE_PLAYING, state())
        // The service publishes the song id as the media id, so 1002 is the second result.
        assertEquals("1002", controller.metadata.getString(METADATA_KEY_MEDIA_ID))
        waitUntil { text(R.id.mini_title) == "Silver River" }
        assertEquals("Silver River", text(R.id.mini_title))
        // The queue holds all three results in the order they were listed.
        assertEquals(listOf(1001, 1002, 1006), AppDatabase.getDatabase(activity).downloadDao().currentQueue().map { it.id })

        // The small play button pauses while playing, through the service's onPause.
        tap(R.id.btn_play_small)
        waitUntil { state() == STATE_PAUSED }
        assertEquals(STATE_PAUSED, state())
        // Resuming from pause keeps the same song, as the unchanged media id below shows.
        tap(R.id.btn_play_full)
        waitUntil { state() == STATE_PLAYING }
        assertEquals(STATE_PLAYING, state())
        assertEquals("1002", controller.metadata.getString(METADATA_KEY_MEDIA_ID))

        // skip(1) moves from queue index 1 to 2, which is song 1006.
        tap(R.id.btn_next_full)
        waitUntil { controller.metadata.getString(METADATA_KEY_MEDIA_ID) == "1006" }
        assertEquals("1006", controller.metadata.getString(METADATA_KEY_MEDIA_ID))
        // skip(-1) moves from index 2 back to 1, which is song 1002.
        tap(R.id.btn_prev_full)
        waitUntil { controller.metadata.getString(METADATA_KEY_MEDIA_ID) == "1002" }
        assertEquals("1002", controller.metadata.getString(METADATA_KEY_MEDIA_ID))
    }

    @Test
    fun repeatAndShuffleCycle() {
        assertEquals(REPEAT_MODE_NONE to SHUFFLE_MODE_NONE, controller.repeatMode to controller.shuffleMode)
        // Two taps cycle repeat from NONE to ONE and back to NONE.
        val repeats = (1..2).map { tap(R.id.btn_repeat); controller.repeatMode }
        assertEquals(listOf(REPEAT_MODE_ONE, REPEAT_MODE_NONE), repeats)
        // Three taps cycle shuffle through GROUP and ALL back to NONE.
        val shuffles = (1..3).map { tap(R.id.btn_shuffle); controller.shuffleMode }
        assertEquals(listOf(SHUFFLE_MODE_GROUP, SHUFFLE_MODE_ALL, SHUFFLE_MODE_NONE), shuffles)
    }

    @Test
    fun queueMarksPlayingRowTapPlaysItAndDeleteRemovesOnlyThatRow() {
        tap(R.id.btn_queue)
        val list = player.findViewById<RecyclerView>(R.id.queue_list)
        waitUntil { rows(list).size == 3 }
        fun titles() = rows(list).map { it.findViewById<TextView>(R.id.title) }
        // Only the playing song's title is drawn bold.
        fun bold() = titles().filter { it.typeface?.style == Typeface.BOLD }.map { it.text.toString() }
        assertEquals(listOf("Morning Rain", "Silver River", "River Song"), titles().map { it.text.toString() })
        assertEquals(listOf("Silver River"), bold())

        // Tapping the third row plays River Song, id 1006, and moves the bold mark to it.
        rows(list)[2].performClick()
        waitUntil { bold() == listOf("River Song") }
        assertEquals("1006", controller.metadata.getString(METADATA_KEY_MEDIA_ID))
        assertEquals(listOf("River Song"), bold())

        // Deletes Morning Rain while River Song plays; only that row goes.
        rows(list)[0].findViewById<View>(R.id.btn_delete).performClick()
        waitUntil { rows(list).size == 2 }
        assertEquals(listOf("Silver River", "River Song"), titles().map { it.text.toString() })
        // The database queue matches the two rows left on screen.
        assertEquals(listOf(1002, 1006), AppDatabase.getDatabase(activity).downloadDao().currentQueue().map { it.id })
    }
}

package app

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.downloader.app.mp3music.MainActivity
import com.downloader.app.mp3music.R
import com.downloader.app.mp3music.view.ErrorView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import stubs.Host
import stubs.MusicServer

@RunWith(AndroidJUnit4::class)
class SearchTest {
    private lateinit var activity: MainActivity
    /**
     * JUnit 4 creates a new instance of this class for each test method, so each test gets its own
     * activity controller.
     */
    private val screen = Robolectric.buildActivity(MainActivity::class.java)

    @Before
    fun setUp() {
        Host.setUp()
        activity = screen.setup().get()
    }

    // Home, tap the search card, type, press the keyboard's search action.
    private fun search(query: String) {
        activity.findViewById<View>(R.id.btn_search).performClick()
        // Runs the click's navigation on the main looper so that search_input exists before it is
        // looked up.
        idle()
        val input = activity.findViewById<EditText>(R.id.search_input)
        input.setText(query)
        // Sends the keyboard's search action, which submits the query the way a user would.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    private fun titles(): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Reads only the rows the RecyclerView has attached; the expected lists here are short
        // enough to fit on screen.
        return (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString()
        }
    }

    private fun errorView() = activity.findViewById<ErrorView>(R.id.error_view)

    @Test
    fun singersNameListsTheirSongs() {
        search("luna VALE")
        // Checks that results still arrive and show after the activity has been paused and resumed
        // mid-request.
        screen.pause().resume() // the user briefly leaves while the search is in flight
        waitUntil { titles().isNotEmpty() }
        assertEquals(listOf("Morning Rain", "Silver River", "River Song"), titles())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading).visibility)
    }

    @Test
    fun noMatchShowsNothingFound() {
        search("zzzz")
        waitUntil { errorView().visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.msg_nothing_found), errorView().text.toString())
        assertTrue(titles().isEmpty())
    }

    @Test
    fun serverDownShowsErrorAndTapRetries() {
        // start(8787) returns the server that Host.setUp() already started, and stop() shuts it,
        // so the search fails to connect.
        MusicServer.start(8787).stop()
        search("otto brenner")
        waitUntil { errorView().visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.msg_server_error), errorView().text.toString())

        MusicServer.start(8787)
        // Tapping the error view retries the last search.
        errorView().performClick()
        waitUntil { titles().isNotEmpty() }
        assertEquals(listOf("Night Train", "Harbour Lights"), titles())
        assertEquals(View.GONE, errorView().visibility)
    }
}

/*
 * Runs the app rather than testing it. After setup() it alternates 50 main-looper idles with 20 ms
 * real sleeps, about one second, so that answers from the server threads can reach the UI. It then
 * draws the window's decor view at its laid-out size into an ARGB bitmap and writes it out as a
 * PNG.
 */
package app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.downloader.app.mp3music.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.Host
import java.io.File

/**
 * The start command (see README): launches MainActivity under Robolectric with the stand-ins of
 * stubs/ running, saves a screenshot to target/screenshot.png and prints the texts on screen.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        Host.setUp()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        // Prunes a view and its whole subtree when it is hidden or has no visible rectangle, so
        // only text a user could see is printed.
        if (!view.isShown || !view.getGlobalVisibleRect(android.graphics.Rect())) return
        if (view is TextView && view.text.isNotBlank()) println("Text on screen: ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}

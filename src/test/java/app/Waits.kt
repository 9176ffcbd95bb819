package app

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper's work for the next 20 ms of its clock. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

/** Idles the main looper while real threads work, until done() holds; false if it never does. */
fun waitUntil(done: () -> Boolean): Boolean {
    // Gives up after 400 rounds: about 8 s of real sleep and 8 s of looper clock.
    repeat(400) {
        idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

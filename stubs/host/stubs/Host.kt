// Host set-up for runs under Robolectric (the tests and the start command): starts the
// stand-ins of stubs/host. The app never calls it.
package stubs

import org.robolectric.shadows.ShadowMediaPlayer

object Host {
    fun setUp() {
        MusicServer.start(8787)
        // Any source is playable for the host's MediaPlayer: 3 minutes long, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(180_000, 0) }
        MediaIndex.install()
    }
}

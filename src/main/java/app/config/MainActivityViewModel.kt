/*
 * Connects the activity's UI to a media session connection, a download DAO, the preference store
 * and a Volley request queue. Playback methods read the session's current metadata and playback
 * state to decide which transport control to send. Queue and song deletions run on the IO
 * dispatcher through the DAO. Download progress lives in a LiveData list that is usually
 * republished as a fresh copy after each change. checkStatus posts a request whose response feeds
 * handleTestResponse, which stores a URL suffix and sends a GET probe to each listed server; only
 * the tagged status request is cancelled in onCleared.
 */
package app.config

import android.app.Application
import android.media.MediaScannerConnection
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID
import android.support.v4.media.session.PlaybackStateCompat.ACTION_PLAY
import android.support.v4.media.session.PlaybackStateCompat.ACTION_PLAY_PAUSE
import android.support.v4.media.session.PlaybackStateCompat.REPEAT_MODE_INVALID
import android.support.v4.media.session.PlaybackStateCompat.REPEAT_MODE_NONE
import android.support.v4.media.session.PlaybackStateCompat.REPEAT_MODE_ONE
import android.support.v4.media.session.PlaybackStateCompat.SHUFFLE_MODE_ALL
import android.support.v4.media.session.PlaybackStateCompat.SHUFFLE_MODE_GROUP
import android.support.v4.media.session.PlaybackStateCompat.SHUFFLE_MODE_INVALID
import android.support.v4.media.session.PlaybackStateCompat.SHUFFLE_MODE_NONE
import android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.crashlytics.android.Crashlytics
import com.downloader.app.mp3music.App
import com.downloader.app.mp3music.api.VolleyClient
import app.livedata.DownloadDao
import app.notification.DownloadStatus
import com.downloader.app.mp3music.media.session.MediaSessionConnection
import com.downloader.app.mp3music.model.DownloadingInfo
import com.downloader.app.mp3music.model.ISong
import com.downloader.app.mp3music.model.Song
import com.downloader.app.mp3music.model.Status
import com.downloader.app.mp3music.model.TestData
import com.downloader.app.mp3music.utils.network.DeviceIdProvider
import com.downloader.app.mp3music.utils.prefs.PreferenceStore
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * [ViewModel] for [MainActivity]
 */
class MainActivityViewModel(
    application: Application,
    private val mediaSessionConnection: MediaSessionConnection,
    private val playlistDao: DownloadDao
) : AndroidViewModel(application) {

    /**
     * Holds the song the UI treats as current; this class only exposes it and never assigns a
     * value itself.
     */
    private val currentSong = MutableLiveData<ISong>()
    /**
     * Download entries shown by the UI; add, remove and notify publish a new ArrayList, while
     * cancelDownload republishes the same instance.
     */
    private val downloadingInfos = MutableLiveData<ArrayList<DownloadingInfo>>()

    /**
     * Starts empty and is only read and written through the two accessors below, so it outlives
     * activity recreation with the ViewModel.
     */
    private var pendingQuery = ""

    /**
     * The IO coroutine only builds and enqueues the request; Volley runs it on its own threads and
     * delivers the listener on its delivery thread. The error listener is null, so a failed status
     * call produces no callback here.
     */
    fun checkStatus() {
        viewModelScope.launch(Dispatchers.IO) {
            val url = App.getInstance().thirdBaseServerUrl
            // Serialized once, then returned by getBody on every call, including retries under the
            // retry policy.
            val requestBody = Gson().toJson(TestData())
            val jsonRequest = object : StringRequest(Request.Method.POST, url, Response.Listener<String> { response ->
                handleTestResponse(response)
            }, null) {

                override fun getBody(): ByteArray? {
                    return requestBody.toByteArray()
                }

                override fun getHeaders(): Map<String, String>? {
                    val params = HashMap<String, String>()
                    // A fresh random agent is picked each time Volley asks for headers.
                    params["User-Agent"] = DeviceIdProvider.getUserAgents().random()
                    return params
                }

            }
            jsonRequest.retryPolicy = DeviceIdProvider.getRetryPolicy()
            // The tag lets onCleared cancel this request; the probe requests sent from
            // handleTestResponse are not tagged.
            jsonRequest.tag = "MainActivityViewModel"
            VolleyClient.getInstance(App.getInstance().applicationContext).requestQueue.add(jsonRequest)
        }
    }

    fun getPendingQuery(): String = pendingQuery

    fun setPendingQuery(pendingQuery: String) {
        this.pendingQuery = pendingQuery
    }

    fun getDownloadingInfos(): MutableLiveData<ArrayList<DownloadingInfo>> = downloadingInfos

    fun getCurrentSong() = currentSong

    /**
     * Cancels only requests carrying this tag; probes already queued by handleTestResponse keep
     * running.
     */
    override fun onCleared() {
        VolleyClient.getInstance(
            App.getInstance()
                .applicationContext
        ).requestQueue.cancelAll("MainActivityViewModel")
    }

    /**
     * Returns null when no metadata has arrived yet, and "0" when metadata exists but holds no
     * media id key.
     */
    fun getCurrentMediaId(): String? {
        val metadata = mediaSessionConnection.mediaMetadata.value
        return if (metadata != null) {
            if (metadata.containsKey(METADATA_KEY_MEDIA_ID))
                metadata.getString(METADATA_KEY_MEDIA_ID)
            else
                "0"
        } else
            null
    }

    /**
     * Clicking the id that is already loaded while buffering, playing or paused toggles it; any
     * other id, or any other state, starts that id from the beginning with no extras.
     */
    fun playFromMediaId(mediaId: String) {
        val transportControls = mediaSessionConnection.transportControls
        // A null playback state makes each comparison false, so playback falls through to
        // playFromMediaId.
        val validPlaybackState = mediaSessionConnection.playbackState.value?.state == STATE_BUFFERING ||
                mediaSessionConnection.playbackState.value?.state == STATE_PLAYING ||
                mediaSessionConnection.playbackState.value?.state == STATE_PAUSED
        if (validPlaybackState && mediaId == getCurrentMediaId()) {
            when (val playbackState = mediaSessionConnection.playbackState.value) {
                // The value is read again here, so a state that became null since the check above
                // simply returns.
                null -> return
                else -> {
                    when {
                        // For example, playing leads to pause; paused with ACTION_PLAY_PAUSE leads
                        // to play; buffering with neither action bit set does nothing.
                        playbackState.state == STATE_PLAYING -> transportControls.pause()
                        (playbackState.actions and ACTION_PLAY) != 0L ||
                                ((playbackState.actions and ACTION_PLAY_PAUSE) != 0L && playbackState.state == STATE_PAUSED) -> transportControls.play()
                        // Neither play nor pause is enabled for the clicked item
                        else -> {
                        }
                    }
                }
            }
        } else {
            transportControls.playFromMediaId(mediaId, null)
        }
    }

    fun seekTo(position: Long) {
        mediaSessionConnection.transportControls.seekTo(position)
    }

    fun stopPlayback() {
        mediaSessionConnection.transportControls.stop()
    }

    fun pausePlayback() {
        mediaSessionConnection.transportControls.pause()
    }

    fun skipToNext() {
        mediaSessionConnection.transportControls.skipToNext()
    }

    fun skipToPrevious() {
        mediaSessionConnection.transportControls.skipToPrevious()
    }

    /**
     * Flips only between REPEAT_MODE_ONE and REPEAT_MODE_NONE; any other mode, such as all or
     * group, is left unchanged.
     */
    fun toggleRepeatMode() {
        val transportControls = mediaSessionConnection.transportControls
        val mediaController = mediaSessionConnection.mediaController
        when {
            mediaController.repeatMode == REPEAT_MODE_ONE && mediaController.repeatMode != REPEAT_MODE_INVALID -> transportControls.setRepeatMode(
                REPEAT_MODE_NONE
            )
            else -> {
                when {
                    mediaController.repeatMode == REPEAT_MODE_NONE && mediaController.repeatMode != REPEAT_MODE_INVALID -> transportControls.setRepeatMode(REPEAT_MODE_ONE)
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Cycles none, then group, then all, then back to none; any other value leaves the shuffle
     * mode unchanged.
     */
    fun toggleShuffleMode() {
        val transportControls = mediaSessionConnection.transportControls
        val mediaController = mediaSessionConnection.mediaController
        when {
            mediaController.shuffleMode == SHUFFLE_MODE_NONE && mediaController.shuffleMode != SHUFFLE_MODE_INVALID -> transportControls.setShuffleMode(
                SHUFFLE_MODE_GROUP
            )
            else -> {
                when {
                    mediaController.shuffleMode == SHUFFLE_MODE_GROUP && mediaController.shuffleMode != SHUFFLE_MODE_INVALID -> transportControls.setShuffleMode(
                        SHUFFLE_MODE_ALL
                    )
                    else -> {
                        when {
                            mediaController.shuffleMode == SHUFFLE_MODE_ALL && mediaController.shuffleMode != SHUFFLE_MODE_INVALID -> transportControls.setShuffleMode(
                                SHUFFLE_MODE_NONE
                            )
                            else -> {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Republishes a copy of the list, or an empty list when unset, so observers fire after entries
     * were changed in place.
     */
    fun notifyDownloadingInfos() {
        downloadingInfos.value = ArrayList(downloadingInfos.value ?: ArrayList())
    }

    fun removeSongFromQueue(song: ISong) {
        viewModelScope.launch(Dispatchers.IO) {
            // A stored id of zero or less falls back to queue 1.
            val queueId = PreferenceStore.getInstance().get("PREF_QUEUE_ID", Long::class.java)
            val qId = if (queueId > 0L) queueId else 1L
            playlistDao.deleteSongFromQueue(qId, song.songId)
        }
    }

    /**
     * The file delete and media rescan run on the calling thread. The rescan of the removed path
     * lets the media store refresh that entry. The database work runs on IO.
     */
    fun deleteSong(song: ISong) {
        val songOfflineUrl = song.songOfflineUrl
        val songFile = File(songOfflineUrl)
        if (songFile.exists()) {
            songFile.delete()
            MediaScannerConnection.scanFile(
                App.getInstance()
                    .applicationContext,
                arrayOf(songOfflineUrl),
                arrayOf("audio/mp3")
            ) { _, _ -> }
        }
        // The song row is deleted and decrementFqByTitle runs for its title even when no file
        // existed at the offline path.
        viewModelScope.launch(Dispatchers.IO) {
            playlistDao.deleteSongById(song.songId)
            playlistDao.decrementFqByTitle(song.songTitle)
        }
    }

    /**
     * Entries are matched by id, not by equality. When no id matches, infoToRemove is null and
     * nothing is republished unless the list holds a null entry.
     */
    fun removeDownloadingInfo(info: DownloadingInfo) {
        val downloadingInfos = ArrayList(downloadingInfos.value ?: ArrayList())
        val infoToRemove = downloadingInfos.firstOrNull { it.id == info.id }
        if (downloadingInfos.remove(infoToRemove)) {
            this.downloadingInfos.value = downloadingInfos
        }
    }

    /**
     * An entry with the same id is dropped only when it ended with a cause other than COMPLETED. A
     * running entry (null endCause) or a completed one stays, so the new info is appended beside
     * it. For example, one running entry plus an update with the same id gives a list of two.
     */
    fun updateDownloadingInfo(info: DownloadingInfo) {
        val downloadingInfos = ArrayList(downloadingInfos.value ?: ArrayList())
        val currentInfo =
            downloadingInfos.firstOrNull { it.id == info.id }
        if (currentInfo != null && currentInfo.endCause != null && currentInfo.endCause != DownloadStatus.COMPLETED) {
            downloadingInfos.remove(currentInfo)
        }
        downloadingInfos.add(info)
        this.downloadingInfos.value = downloadingInfos
    }

    /**
     * Cancels the matching entry's task but keeps the entry in the list; the same list instance is
     * set again, so observers still fire.
     */
    fun cancelDownload(info: DownloadingInfo) {
        val downloadingInfos = downloadingInfos.value ?: ArrayList()
        downloadingInfos.firstOrNull { it.id == info.id }?.task?.cancel()
        this.downloadingInfos.value = downloadingInfos
    }

    /**
     * Ignores modelClass and always builds MainActivityViewModel with the given collaborators,
     * hence the unchecked cast.
     */
    class Factory(
        private val application: Application,
        private val mediaSessionConnection: MediaSessionConnection,
        private val playlistDao: DownloadDao
    ) : ViewModelProvider.AndroidViewModelFactory(application) {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return MainActivityViewModel(application, mediaSessionConnection, playlistDao) as T
        }
    }

    // Saves the query part of the test file URL and probes every listed server with it
    private fun handleTestResponse(response: String) {
        val gson = Gson()
        try {
            val json = JSONObject(response)
            val status = gson.fromJson(json.toString(), Status::class.java)
            val regex = "\\?.*".toRegex()
            // A missing req, data or testfilewifi value, or a string with no '?', returns before
            // anything is stored or sent.
            val testfilewifi = status.req?.data?.testfilewifi ?: return
            val matchResult = regex.find(testfilewifi) ?: return
            val urlItem = matchResult.value + "0"
            if (urlItem.isNotBlank())
                PreferenceStore.getInstance().put("PREF_URL_KEY", urlItem)
            status.req!!.data!!.sip.forEach {
                val url = it + testfilewifi
                val jsonRequest = StringRequest(
                    Request.Method.GET,
                    url,
                    TestUrlSuccessListener(url, it),
                    TestUrlErrorListener(url)
                )
                VolleyClient.getInstance(
                    App.getInstance()
                        .applicationContext
                ).requestQueue.add(jsonRequest)
            }
        } catch (e: JSONException) {
            // Only JSONException from parsing the raw response is caught here.
            e.printStackTrace()
        }
    }

    fun addSongsToQueue(items: List<Song>) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Insert failures are logged to Crashlytics instead of ending the coroutine with
                // an exception.
                playlistDao.insertSongs(items)
            } catch (e: Exception) {
                Crashlytics.logException(e)
            }
        }
    }
}

/*
 * Exposes the songs list for the downloaded-songs screen. The list is one SongsLiveData, built
 * once per ViewModel from the application and viewModelScope; Android cancels viewModelScope when
 * the ViewModel is cleared.
 */
package app.config

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import app.livedata.DownloadDao
import app.livedata.SongsLiveData
import com.downloader.app.mp3music.model.Song

/**
 * [AndroidViewModel] for DownloadedFragment: the device's music, newest first.
 */
class DownloadedFragmentViewModel(application: Application, private val dao: DownloadDao) : AndroidViewModel(application) {

    private val downloadedSongs = SongsLiveData(application, viewModelScope)

    /**
     * Every call returns the same instance, so observers that return after a configuration change
     * see the same list object.
     */
    fun downloadedSongs(): LiveData<List<Song>> = downloadedSongs
}

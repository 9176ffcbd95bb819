/*
 * Builds DownloadedFragmentViewModel with a DownloadDao, which the default AndroidViewModelFactory
 * cannot pass to a constructor.
 */
package app.config

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.livedata.DownloadDao

class DownloadedViewModelFactory(
    private val application: Application,
    private val dao: DownloadDao
) : ViewModelProvider.AndroidViewModelFactory(application) {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored and a DownloadedFragmentViewModel is returned for any request, so
        // this factory is only for that class.
        @Suppress("UNCHECKED_CAST")
        return DownloadedFragmentViewModel(application, dao) as T
    }
}

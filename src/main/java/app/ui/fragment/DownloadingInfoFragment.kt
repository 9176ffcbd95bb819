/*
 * Shows downloads in progress as a bottom sheet. It puts a DownloadingAdapter on a vertical list,
 * turns off change animations and observes the main view model's downloading-info LiveData. Each
 * update is copied and submitted, and an empty list is sent as null. AdManager.refresh is called
 * whenever the view is created.
 */
package app.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.adapter.songs.DownloadingAdapter
import app.util.AdManager
import app.viewmodel.ViewModels
import com.downloader.app.mp3music.R
import com.downloader.app.mp3music.model.DownloadingInfo
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A fragment representing a list of Items.
 */
class DownloadingInfoFragment : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_downloading_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        activity?.let { activity ->
            val adapter = DownloadingAdapter()
            // The same RecyclerView is looked up again for each setup step below.
            requireView().findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)
            requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
                layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            }
            requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
                this.adapter = adapter
            }
            (requireView().findViewById<RecyclerView>(R.id.recycler_view).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

            // The owner here is the fragment, not its view lifecycle, so updates arrive while the
            // fragment is started.
            ViewModels.getMainViewModel(activity).getDownloadingInfos().observe(this,
                DownloadInfoObserver(adapter))

            AdManager.refresh()
        }
    }

    /**
     * Casts each value to ArrayList of DownloadingInfo; any other type throws ClassCastException.
     */
    class DownloadInfoObserver<T>(private val adapter: DownloadingAdapter) : Observer<T> {
        override fun onChanged(value: T) {
            val list = value as ArrayList<DownloadingInfo>
            // Example: an update with 3 entries submits a new 3-item copy, while an update with 0
            // entries submits null.
            val downloadingInfos = if(list.size > 0) ArrayList(list) else null
            adapter.submitList(downloadingInfos)
        }
    }

    /**
     * Only delegates to the superclass.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}

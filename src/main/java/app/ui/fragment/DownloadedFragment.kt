/*
 * Shows saved downloads. After the layout is inflated, it sets up the toolbar and gets a
 * DownloadedFragmentViewModel scoped to the activity, built with the app database's download DAO.
 * It observes that view model's downloadedSongs LiveData for the life of the view. Each emission
 * is copied into a new ArrayList and handed to DownloadedAdapter, which also gets the ErrorView to
 * use as its empty state. The toolbar's navigation button pops the activity's back stack.
 */
package app.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.songs.DownloadedAdapter
import app.config.DownloadedFragmentViewModel
import app.config.DownloadedViewModelFactory
import app.config.MainActivityViewModel
import app.util.ToolbarHelper
import app.viewmodel.ViewModels
import com.downloader.app.mp3music.App
import com.downloader.app.mp3music.R
import com.downloader.app.mp3music.database.AppDatabase
import com.downloader.app.mp3music.model.ISong
import com.downloader.app.mp3music.view.ErrorView

/**
 * A fragment representing a list of Items.
 */
class DownloadedFragment : Fragment() {
    /**
     * Assigned in onViewCreated only when an activity is attached; unset otherwise.
     */
    lateinit var downloadedFragmentViewModel: DownloadedFragmentViewModel
    /**
     * Passed to DownloadedAdapter in onViewCreated.
     */
    lateinit var mainActivityViewModel: MainActivityViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_downloaded, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        activity?.let { activity ->
            requireView().findViewById<Toolbar>(R.id.toolbar).let {
                ToolbarHelper.setup(it)
            }

            mainActivityViewModel = ViewModels.getMainViewModel(activity)
            // Scoped to the activity, so the same instance outlives this fragment's views; the
            // factory is only used when no instance exists yet for that activity.
            downloadedFragmentViewModel =
                ViewModelProviders.of(activity, DownloadedViewModelFactory(
                        application = App.application(),
                        dao = AppDatabase.getDatabase(App.application().applicationContext)
                            .downloadDao()
                    ))[DownloadedFragmentViewModel::class.java]

            requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
                // Uses the fragment's context rather than the activity captured by let.
                layoutManager = LinearLayoutManager(this@DownloadedFragment.context)
            }
            requireView().findViewById<RecyclerView>(R.id.recycler_view)
                .setHasFixedSize(true)

            // Kept local; after setup it is reached only through the RecyclerView and the observer
            // below.
            val adapter = DownloadedAdapter(mainActivityViewModel)

            requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
                setAdapter(adapter)
            }

            // Use this setter to set the view that will represent an empty state
            adapter.emptyView = requireView().findViewById<ErrorView>(R.id.error_view)

            // Observing with viewLifecycleOwner ends the subscription when the view is destroyed,
            // so a recreated view does not pile up observers on the same activity-scoped LiveData.
            downloadedFragmentViewModel.downloadedSongs().observe(
                viewLifecycleOwner,
                DownloadedListObserver(
                    adapter
                )
            )

            requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(
                NavigationClickListener(activity)
            )
        }
    }

    /**
     * Pops the top back-stack entry of the activity, which returns to whatever screen opened this
     * one.
     */
    class NavigationClickListener(private val activity: FragmentActivity) : View.OnClickListener {
        override fun onClick(view: View) {
            activity.supportFragmentManager.popBackStack()
        }
    }

    /**
     * Generic in T, but onChanged casts each value to List of ISong; any other value throws
     * ClassCastException.
     */
    class DownloadedListObserver<T>(private val adapter: DownloadedAdapter) : Observer<T> {
        override fun onChanged(value: T) {
            val list = value as List<ISong>
            // Hands the adapter a new list object each time rather than the LiveData's own
            // instance; the copy is shallow, so the songs themselves are shared.
            adapter.submitList(ArrayList(list))
        }
    }

    /**
     * Only delegates to the superclass.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}

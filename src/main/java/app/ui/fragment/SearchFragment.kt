/*
 * Shows the search input above a child SearchServerFragment. The keyboard's search action hides
 * the keyboard, stores the query in the activity's MainActivityViewModel as pending, and then asks
 * the child to search. The input gets the shared-element move transition when it arrives from
 * Home.
 */
package app.ui.fragment

import android.os.Bundle
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.Fragment
import app.ui.ClearButtonWatcher
import app.ui.ClearTouchListener
import app.ui.hideKeyboard
import app.viewmodel.ViewModels
import com.downloader.app.mp3music.R

/**
 * The search screen: the search field (Home's search card, shared element "SearchInput") above
 * the SearchServerFragment that runs the query.
 */
class SearchFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, so the transition is ready before the enter animation starts.
        sharedElementEnterTransition =
            TransitionInflater.from(requireContext()).inflateTransition(android.R.transition.move)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // After recreation the child manager restores the old child, and this check keeps a second
        // one from being added.
        if (childFragmentManager.findFragmentById(R.id.search_results) == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.search_results, SearchServerFragment())
                .commit()
        }
        val input = view.findViewById<EditText>(R.id.search_input)
        // The watcher and the touch listener both get the same EditText, which gives it its
        // clear-button behaviour.
        input.addTextChangedListener(ClearButtonWatcher(input))
        input.setOnTouchListener(ClearTouchListener(input))
        // Returns true only for the search action, so other editor actions keep their default
        // handling.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(input)
                true
            } else false
        }
    }

    private fun search(input: EditText) {
        val query = input.text.toString()
        input.hideKeyboard()
        // The query is stored before the search starts. The cast below relies on search_results
        // holding the SearchServerFragment that onViewCreated adds.
        ViewModels.getMainViewModel(requireActivity()).setPendingQuery(query)
        (childFragmentManager.findFragmentById(R.id.search_results) as SearchServerFragment)
            .startSearch(query)
    }
}

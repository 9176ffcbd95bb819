/*
 * Keeps a LiveData value in step with a content provider query while the LiveData has active
 * observers. onActive creates an AsyncQueryHandler, registers a ContentObserver that re-runs the
 * same query on any change under the URI, and starts the first query. Each finished query goes to
 * onQueryComplete, which keeps the new cursor, closes the old one, and posts a list of Song built
 * from the rows on the main dispatcher. onInactive cancels pending work, unregisters the observer
 * and closes the cursor, so a later onActive starts fresh. Subclasses supply the URI, projection,
 * selection and sort order.
 */
package app.livedata

import android.content.AsyncQueryHandler
import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.util.Log
import androidx.lifecycle.LiveData
import com.crashlytics.android.Crashlytics
import com.downloader.app.mp3music.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class CursorLiveData<T> protected constructor(
        val context: Context
) : LiveData<T>() {

    /**
     * Set only between onActive and onInactive; onQueryComplete compares its own identity with
     * this field to tell a current result from a stale one.
     */
    private var queryHandler: AsyncQueryHandler? = null
    private var observer: ContentObserver? = null
    /**
     * The latest query result, owned by this object: it is closed when a newer result replaces it
     * and in onInactive.
     */
    protected var cursor: Cursor? = null

    override fun onActive() {
        Log.d(TAG, "onActive: startQuery + registerContentObserver")
        queryHandler = CursorQueryHandler(context.contentResolver, this)
        // Passing the handler makes onChange run on the handler's Looper, the same thread that
        // receives query results.
        observer = object : ContentObserver(queryHandler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                super.onChange(selfChange, uri)
                Log.d(TAG, "Observer onChange $selfChange")
                if (queryHandler != null) {
                    // Uses the same token 1 as startQuery, so the cancelOperation(1) in onInactive
                    // also covers requeries started by the observer.
                    queryHandler?.startQuery(1,
                        null,
                        contentUri,
                        projection,
                        selection,
                        null,
                        sortOrder)
                }
            }
        }
        if (observer != null) {
            // notifyForDescendants is true, so a change to any row under contentUri triggers a
            // requery.
            context.contentResolver.registerContentObserver(contentUri, true, observer!!)
        }
        startQuery()
    }

    override fun onInactive() {
        Log.d(TAG, "onInactive: cancelOperation + unregisterContentObserver + closeCursor")
        if (queryHandler != null) {
            // Drops a query that has not started yet; one already running still completes, and its
            // cursor is closed by the identity check in onQueryComplete.
            queryHandler!!.cancelOperation(1)
        }
        queryHandler = null
        if (observer != null) {
            context.contentResolver.unregisterContentObserver(observer!!)
        }
        observer = null
        if (cursor != null) {
            cursor!!.close()
        }
        cursor = null
    }

    private fun startQuery() {
        // The cookie and the selection arguments are null, so the selection string must not
        // contain placeholders.
        queryHandler?.startQuery(1, null, contentUri, projection, selection, null, sortOrder)
    }

    protected abstract val contentUri: Uri

    protected abstract val projection: Array<String>

    protected abstract val selection: String

    protected abstract val sortOrder: String

    private class CursorQueryHandler<T>(
            cr: ContentResolver,
            val owner: CursorLiveData<T>
    ) : AsyncQueryHandler(cr) {

        override fun onQueryComplete(token: Int, cookie: Any?, cursor: Cursor?) {
            super.onQueryComplete(token, cookie, cursor)
            Log.d(TAG, "onQueryComplete $token - cursor: ${cursor?.count}")
            if (cursor != null) {
                // A result that arrives after onInactive (or for an older handler) is closed, not kept.
                if (owner.queryHandler !== this) {
                    cursor.close()
                    return
                }
                // The previous cursor is closed before the new one is stored, so at most one open
                // cursor is held.
                owner.cursor?.close()
                owner.cursor = cursor

                Log.d(TAG, "Change new value count: ${owner.cursor?.count}")
                // Captured in a local so the coroutine reads this query's cursor even if
                // owner.cursor is replaced before it runs.
                val newCursor = owner.cursor
                (owner as SongsLiveData).viewModelScope.launch(Dispatchers.Main) {
                    val list = ArrayList<Song>()
                    try {
                        // On an empty cursor moveToFirst returns false and an empty list is
                        // posted.
                        if (newCursor != null && newCursor.moveToFirst()) {
                            do {
                                list.add(Song(newCursor))
                            } while (newCursor.moveToNext())
                        }
                    } catch (e: Exception) {
                        // A failure while reading rows is logged, and the rows read before it are
                        // still posted.
                        Crashlytics.logException(e)
                    }
                    (owner as CursorLiveData<List<Song>>).value = list
                }
            }
        }
    }

    private companion object {
        const val TAG = "CursorLiveData"
    }


}

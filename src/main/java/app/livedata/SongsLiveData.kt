/*
 * Supplies CursorLiveData with a query for music files in external storage, newest first, plus the
 * coroutine scope that the base class uses to build its Song list.
 */
package app.livedata

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.downloader.app.mp3music.model.Song
import kotlinx.coroutines.CoroutineScope

class SongsLiveData(context: Context, val viewModelScope: CoroutineScope) : CursorLiveData<List<Song>>(context) {

    override val contentUri: Uri
        get() = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

    /**
     * Newest files come first.
     */
    override val sortOrder: String
        get() = "date_added DESC"

    /**
     * The index comments give each column's position in the result cursor; the order must stay
     * fixed for code that reads by position.
     */
    override val projection: Array<String>
        get() = arrayOf(MediaStore.Audio.AudioColumns._ID, //0
                MediaStore.Audio.AudioColumns.TITLE, //1
                MediaStore.Audio.AudioColumns.ARTIST, //2
                MediaStore.Audio.AudioColumns.DATA, //3 for retrieve file
                MediaStore.Audio.AudioColumns.DISPLAY_NAME, //4
                MediaStore.Audio.AudioColumns.DURATION, //5
                MediaStore.Audio.AudioColumns.ALBUM_ID, //6
                MediaStore.Audio.AudioColumns.DATE_ADDED, //7
                MediaStore.Audio.AudioColumns.DATE_MODIFIED) //8

    /**
     * Excludes non-music entries and entries with zero size; it is a literal with no placeholders,
     * which matches the null selection arguments.
     */
    override val selection: String
        get() = "is_music != 0 AND _size > 0"
}

/*
 * Represents a song as seven properties, built either from named arguments or from a cursor row,
 * and each ISong getter returns one of them, with the download URL reusing onlinePath.
 */
package com.downloader.app.mp3music.model

import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import java.io.Serializable

data class Song(
    val id: Int,
    val title: String = "",
    val artist: String = "",
    val thumb: String = "",
    val onlinePath: String = "",
    val offlinePath: String = "",
    val duration: Int = 0
) : ISong(), Serializable {
  /**
   * Reads columns by position, so the query projection must match this order: column 6 is appended
   * to the album-art URI to form thumb, column 3 becomes offlinePath, and onlinePath stays empty.
   */
  constructor(cursor: Cursor) : this(
      cursor.getInt(0),
      cursor.getString(1),
      cursor.getString(2),
      ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), cursor.getInt(6).toLong()).toString(),
      "",
      cursor.getString(3),
      cursor.getInt(5)
  )

  /**
   * Compares all seven properties, the same ones the generated hashCode uses, and non-Song values
   * fall back to the parent's equals.
   */
  override fun equals(other: Any?): Boolean {
    if (other is Song) {
      return id == other.id && title == other.title && artist == other.artist && thumb == other.thumb &&
          onlinePath == other.onlinePath && offlinePath == other.offlinePath && duration == other.duration
    }
    return super.equals(other)
  }

  override fun getSongArtist(): String = artist

  override fun getSongId(): Int = id

  override fun getSongOfflineUrl(): String = offlinePath

  override fun getSongOnlineUrl(): String = onlinePath

  override fun getSongDownloadUrl(): String = onlinePath

  override fun getSongThumbUrl(): String = thumb

  override fun getSongTitle(): String = title

  override fun getSongDuration(): Int = duration
}

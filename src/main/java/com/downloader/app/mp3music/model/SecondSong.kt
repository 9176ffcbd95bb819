/*
 * Adapts a record with snake_case fields to ISong, using listen_file as both the online and the
 * download URL and always returning an empty offline URL.
 */
package com.downloader.app.mp3music.model

class SecondSong(private val song_id: Int = 0, private val song_name: String = "", private val album_logo: String = "", private val artist_name: String = "", private val listen_file: String = "") : ISong() {
  /**
   * Not a constructor parameter, so it stays 0 until assigned after construction.
   */
  var duration: Int = 0
  override fun getSongArtist(): String = artist_name

  override fun getSongId(): Int = song_id

  override fun getSongOnlineUrl(): String = listen_file

  override fun getSongDownloadUrl(): String = listen_file

  override fun getSongOfflineUrl(): String = ""

  override fun getSongThumbUrl(): String = album_logo

  override fun getSongTitle(): String = song_name

  override fun getSongDuration(): Int = duration

}

/*
 * Builds stream, download and thumbnail URLs from server templates supplied by App by replacing
 * placeholder tokens, takes the artist from the first singer and derives the duration from
 * size128.
 */
package com.downloader.app.mp3music.model

import com.downloader.app.mp3music.App
import com.downloader.app.mp3music.utils.prefs.PreferenceStore

const val URL_URL: String = "{url}"

const val URL_ID: String = "{id}"

const val URL_KEY: String = "{key}"

/**
 * Same text as URL_ID, so thumbnail templates reuse the {id} token.
 */
const val IMAGE_ID: String = "{id}"

class ThirdSong(
    private val songid: Int = 0,
    private val albummid: String = "",
    private val songmid: String = "",
    private val singer: List<Singer>?,
    private val songname: String = "",
    private val size128: Int = 0
) : ISong() {

  override fun getSongArtist(): String = if (!singer.isNullOrEmpty()) singer[0].name else ""

  override fun getSongId(): Int = songid

  override fun getSongOnlineUrl(): String {
    val songUrl = App.getInstance().getThirdServerStreamUrl()
    // {url} is replaced first, so any {id} or {key} inside the default stream URL is filled in
    // too.
    val realSongUrl = songUrl.replace(URL_URL, App.getInstance().getThirdServerDefaultStreamUrl())
        .replace(URL_ID, songmid)
    val key = PreferenceStore.getInstance().get("PREF_URL_KEY", String::class.java)
    // A null or blank stored key falls back to the App default.
    return realSongUrl.replace(URL_KEY, if (key.isNullOrBlank()) App.getInstance().getThirdServerDefaultKey() else key)
  }

  override fun getSongDownloadUrl(): String = getSongOnlineUrl()

  override fun getSongOfflineUrl(): String = ""

  override fun getSongThumbUrl(): String =
    App.getInstance().getThirdServerImageUrl().replace(IMAGE_ID, albummid)

  override fun getSongTitle(): String = songname

  /**
   * Integer division, so a size128 of 32000 gives 2000 and any remainder is dropped.
   */
  override fun getSongDuration(): Int = size128 / 16
}

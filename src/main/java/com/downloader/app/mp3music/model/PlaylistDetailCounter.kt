/*
 * Serializable pairing of a playlist, set before any read, with its details.
 */
package com.downloader.app.mp3music.model

import java.io.Serializable

class PlaylistDetailCounter : Serializable {
  lateinit var playlist: Playlist
  var playlistDetail: List<PlaylistDetail> = arrayListOf()
}

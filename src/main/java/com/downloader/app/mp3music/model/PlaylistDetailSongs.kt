/*
 * Groups playlists, songs and one playlist detail, which must be set before reading.
 */
package com.downloader.app.mp3music.model

class PlaylistDetailSongs {
  var playlists: List<Playlist> = arrayListOf()
  lateinit var playlistDetail: PlaylistDetail
  var songs: List<Song> = arrayListOf()
}

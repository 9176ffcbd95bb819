/*
 * Copies every ISong field into a Song, the type the queue holds.
 */
package com.downloader.app.mp3music.model

fun ISong.toSong(): Song =
    Song(songId, songTitle, songArtist, songThumbUrl, songOnlineUrl, songOfflineUrl, songDuration)

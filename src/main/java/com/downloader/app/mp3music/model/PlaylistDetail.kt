/*
 * Declares an empty type that can be passed as Serializable in Bundles.
 */
package com.downloader.app.mp3music.model

import java.io.Serializable

class PlaylistDetail : Serializable

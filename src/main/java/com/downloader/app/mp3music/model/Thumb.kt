/*
 * Serializable holder of nullable photo strings keyed by size suffix, plus width and height
 * defaulting to 0.
 */
package com.downloader.app.mp3music.model

import java.io.Serializable

class Thumb : Serializable {
  var photo_34: String? = null
  var photo_68: String? = null
  var photo_135: String? = null
  var width: Int = 0
  var photo_270: String? = null
  var photo_300: String? = null
  var photo_600: String? = null
  var height: Int = 0
}

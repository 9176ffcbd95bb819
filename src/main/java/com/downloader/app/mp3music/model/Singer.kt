/*
 * Serializable value pairing a singer id and name, compared by both fields.
 */
package com.downloader.app.mp3music.model

import java.io.Serializable

data class Singer(val id: Int, val name: String) : Serializable

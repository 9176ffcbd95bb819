package com.downloader.app.mp3music.model

const val URL_URL: String = "{url}"

/**
 * Same text as IMAGE_ID, so either constant matches the same placeholder.
 */
const val URL_ID: String = "{id}"

const val URL_KEY: String = "{key}"

const val IMAGE_ID: String = "{id}"

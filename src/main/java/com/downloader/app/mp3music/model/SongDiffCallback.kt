/*
 * Lets DiffUtil match list items by song id and treat them as unchanged when equals holds.
 */
package com.downloader.app.mp3music.model

import androidx.recyclerview.widget.DiffUtil

class SongDiffCallback : DiffUtil.ItemCallback<ISong>() {
  override fun areItemsTheSame(oldItem: ISong, newItem: ISong): Boolean = oldItem.getSongId() == newItem.getSongId()

  override fun areContentsTheSame(oldItem: ISong, newItem: ISong): Boolean = oldItem == newItem
}

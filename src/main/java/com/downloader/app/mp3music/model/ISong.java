package com.downloader.app.mp3music.model;

/**
 * A song from any source: search results, the queue, or the device's music.
 */
public abstract class ISong {
    public abstract int getSongId();

    public abstract String getSongTitle();

    public abstract String getSongArtist();

    public abstract String getSongOnlineUrl();

    /**
     * The address a download fetches; it differs from the online URL used for playback.
     */
    public abstract String getSongDownloadUrl();

    public abstract String getSongOfflineUrl();

    public abstract String getSongThumbUrl();

    public abstract int getSongDuration();
}

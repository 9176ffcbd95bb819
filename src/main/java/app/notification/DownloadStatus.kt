/*
 * The two end states of a download: finished or failed.
 */
package app.notification

enum class DownloadStatus {
    COMPLETED, ERROR
}

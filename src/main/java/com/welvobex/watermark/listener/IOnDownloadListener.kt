/*
 * Callback contract for a download reporting progress, a result path, or failure.
 */
package com.welvobex.watermark.listener

interface IOnDownloadListener {
    fun onDownloadSuccess(path: String?)
    fun onDownloading(progress: Int)
    fun onDownloadFailed()
}

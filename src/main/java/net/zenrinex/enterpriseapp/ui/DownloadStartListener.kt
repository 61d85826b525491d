/*
 * Handles WebView download requests by asking for storage permissions and passing each result,
 * along with the download details, to PermissionConsumer. The subscription is added to the
 * activity's composite disposable alongside its other subscriptions.
 */
package net.zenrinex.enterpriseapp.ui

import android.Manifest
import android.webkit.DownloadListener

internal class DownloadStartListener(val activity: MainActivity) : DownloadListener {

    override fun onDownloadStart(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String,
        contentLength: Long
    ) {
        activity.rxPermissions.requestEach(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ).subscribe(PermissionConsumer(this, url, contentDisposition, mimeType, userAgent))
            .let { activity.compositeDisposable.add(it) }
    }
}

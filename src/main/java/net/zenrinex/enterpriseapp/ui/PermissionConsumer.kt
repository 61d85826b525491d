/*
 * Reacts to each storage permission result for one pending download. Only a granted write
 * permission leads anywhere: a dialog naming the guessed file asks the user to confirm. Yes hands
 * the original url, disposition, mime type and user agent to MainActivity.downloadFile.
 */
package net.zenrinex.enterpriseapp.ui

import android.Manifest
import android.webkit.URLUtil
import android.support.v7.app.AlertDialog
import com.tbruyelle.rxpermissions2.Permission
import io.reactivex.functions.Consumer

internal class PermissionConsumer(
        private val listener: DownloadStartListener,
        private val url: String,
        private val contentDisposition: String,
        private val mimeType: String,
        private val userAgent: String
) : Consumer<Permission> {
    override fun accept(permission: Permission) {
        // requestEach emits one Permission per requested name, so the read result and a denied
        // write both pass through without effect.
        if (permission.name == Manifest.permission.WRITE_EXTERNAL_STORAGE && permission.granted) {
            // The name is derived from the url, the Content-Disposition header and the mime type
            // together.
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)

            val builder = AlertDialog.Builder(listener.activity)
            builder.setTitle("Download")
            builder.setMessage("Do you want to save $fileName")
            builder.setPositiveButton("Yes") { _, _ -> listener.activity.downloadFile(url, contentDisposition, mimeType, userAgent) }
            // Cancel only dismisses the dialog, and no download is started.
            builder.setNegativeButton("Cancel") { dialog, _ ->
                dialog.cancel()
            }
            val alert = builder.create()
            alert.show()
        }
    }
}

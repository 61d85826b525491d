/*
 * When run, asks MainActivity to recolour the status bar for the held Uri, passed as a string.
 */
package net.zenrinex.enterpriseapp.ui

import android.net.Uri

internal class UrlStatusBarRunnable(private val uri: Uri, private val activity: MainActivity) : Runnable {

    override fun run() {
        activity.changeStatusBarColor(uri.toString())
    }
}

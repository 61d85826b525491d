package net.zenrinex.enterpriseapp

import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import portal.PortalServer

/**
 * Starts the app in Robolectric as a launcher would, beside the stand-in portal server, and prints the
 * screen the launcher activity opens and what reached the server. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start(): Unit = PortalServer().use { server ->
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(activityClass(launcher.component!!.className), launcher).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        println("${splash.javaClass.simpleName} opened ${next.component!!.shortClassName}")

        val screen = Robolectric.buildActivity(activityClass(next.component!!.className), next).setup().get()
        screen.findViewById<WebView?>(R.id.webView)?.let {
            println("${screen.javaClass.simpleName} shows ${shadowOf(it).lastLoadedUrl}")
            idleUntil { server.registrations.isNotEmpty() }
            println("${screen.javaClass.simpleName} posted ${server.registrations.single()}")
        }
    }
}

/*
 * Exercises EGLFirebaseMessagingService directly under Robolectric. A new push token is saved
 * locally and posted to the PortalServer the test opens, together with the token it replaces. Each
 * data message becomes a notification that opens MainActivity on the message's page, except a
 * refresh message, which shows nothing and makes the next MainActivity start clear its WebView
 * cache.
 */
package net.zenrinex.enterpriseapp.services

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import net.zenrinex.enterpriseapp.R
import net.zenrinex.enterpriseapp.data.model.Token
import net.zenrinex.enterpriseapp.idleUntil
import net.zenrinex.enterpriseapp.ui.MainActivity
import net.zenrinex.enterpriseapp.utils.getLocalToken
import net.zenrinex.enterpriseapp.utils.updateTokenLocally
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import portal.PortalServer

@RunWith(RobolectricTestRunner::class)
class EGLFirebaseMessagingServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * setupService creates the service and runs onCreate without any Firebase delivery.
     */
    private val service = Robolectric.setupService(EGLFirebaseMessagingService::class.java)
    /**
     * The shadow of the system NotificationManager collects every notification the service posts.
     */
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test
    fun newTokenIsStoredAndPostedWithTheOldOne(): Unit = PortalServer().use { server ->
        updateTokenLocally(app, "old-token")
        service.onNewToken("new-token")
        assertEquals("new-token", getLocalToken(app))
        // The post finishes after onNewToken returns, so idleUntil keeps running the main looper,
        // for up to ten seconds, until the server has a registration.
        idleUntil { server.registrations.isNotEmpty() }
        assertEquals(listOf(Token("new-token", "android", "old-token")), server.registrations)
    }

    @Test
    fun messageShowsANotificationThatOpensItsPage() {
        val url = "https://app.portal.example.gh/insurance/claims"
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Claim paid", "body" to "See your claim", "url" to url)))
        val shown = notifications.allNotifications.single()
        assertEquals("Claim paid", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("See your claim", shown.extras.getString(Notification.EXTRA_TEXT))
        // savedIntent is the intent inside the notification's PendingIntent, the one a tap would
        // start.
        val opens = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        assertEquals(url, opens.getStringExtra(MainActivity.EXTRA_URL))

        // A message with no data still yields a notification, with a fixed default title and text.
        service.onMessageReceived(RemoteMessage(emptyMap()))
        val fallback = notifications.allNotifications.last()
        assertEquals("Acme Insurance", fallback.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("New message received", fallback.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun refreshMessageClearsThePortalCacheOnNextStart() {
        // The refresh key counts even with an empty value, and no notification is shown for it.
        service.onMessageReceived(RemoteMessage(mapOf("refresh" to "")))
        assertEquals(0, notifications.size())
        // Only a later activity start shows the effect: the new WebView's cache was cleared.
        val portal = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(shadowOf(portal.findViewById<WebView>(R.id.webView)).wasClearCacheCalled())
    }
}

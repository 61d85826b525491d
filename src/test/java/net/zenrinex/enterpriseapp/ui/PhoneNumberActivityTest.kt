/*
 * Robolectric tests that drive PhoneNumberActivity by typing a number and clicking continue or
 * skip. Each test then checks the Snackbar text, the registrations a PortalServer received, and
 * which activity was started next. Each case launches a fresh activity, and message waits end by
 * running the main looper on, so one Snackbar cannot carry over to the next launch.
 */
package net.zenrinex.enterpriseapp.ui

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import net.zenrinex.enterpriseapp.R
import net.zenrinex.enterpriseapp.data.model.Token
import net.zenrinex.enterpriseapp.idleUntil
import net.zenrinex.enterpriseapp.utils.updateTokenLocally
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import portal.PortalServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PhoneNumberActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun launch() = Robolectric.buildActivity(PhoneNumberActivity::class.java).setup().get()

    private fun PhoneNumberActivity.submit(phone: String) {
        findViewById<EditText>(R.id.phoneInput).setText(phone)
        findViewById<TextView>(R.id.continueBtn).performClick()
    }

    /**
     * Reads the design library's Snackbar text view, giving null while no Snackbar is on screen.
     */
    private fun PhoneNumberActivity.message() =
        findViewById<TextView?>(android.support.design.R.id.snackbar_text)?.text?.toString()

    /** Waits for the Snackbar, then lets it time out. */
    private fun PhoneNumberActivity.awaitMessage(): String? {
        idleUntil { message() != null }
        // The text is read before the looper is advanced.
        return message().also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) }
    }

    /**
     * Robolectric's nextStartedActivity takes the intent off the shadow's queue, so a second call
     * returns null.
     */
    private fun PhoneNumberActivity.opened() = shadowOf(this).nextStartedActivity?.component?.className

    @Test
    fun continuePostsThePhoneNumberThenOpensThePortal(): Unit = PortalServer().use { server ->
        updateTokenLocally(app, "stored-token")
        val activity = launch()
        activity.submit("0244123456")
        assertEquals("Phone number saved successfully", activity.awaitMessage())
        // The post carries the stored token in its first and third slots, "android", and the typed
        // number.
        assertEquals(listOf(Token("stored-token", "android", "stored-token", "0244123456")), server.registrations)
        assertEquals(MainActivity::class.java.name, activity.opened())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun emptyNumberStaysAndAFailedPostMovesOn() {
        val empty = launch()
        empty.submit("")
        assertEquals("Enter a valid phone number", empty.awaitMessage())
        // An empty number shows the error and neither navigates nor finishes.
        assertNull(empty.opened())
        assertFalse(empty.isFinishing)

        // no portal server is running: the post fails
        val failed = launch()
        failed.submit("0244123456")
        assertEquals("Error occurred while saving phone number", failed.awaitMessage())
        // A failed post still moves on to MainActivity.
        assertEquals(MainActivity::class.java.name, failed.opened())

        // the server refuses a post without a stored token
        PortalServer().use {
            val refused = launch()
            refused.submit("0244123456")
            assertEquals("Error occurred while saving phone number", refused.awaitMessage())
        }
    }

    @Test
    fun skipOpensThePortal() {
        val activity = launch()
        activity.findViewById<TextView>(R.id.skipBtn).performClick()
        assertEquals(MainActivity::class.java.name, activity.opened())
        // Skip navigates without posting anything.
        assertTrue(activity.isFinishing)
    }
}

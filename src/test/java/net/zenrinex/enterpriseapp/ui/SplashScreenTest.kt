/*
 * Launches the splash activity three times through the app's launcher intent. Each pass checks
 * which activity it opened and the stored times-shown count: MainActivity with 1, then
 * PhoneNumberActivity with 2, then MainActivity with the count still at 2.
 */
package net.zenrinex.enterpriseapp.ui

import net.zenrinex.enterpriseapp.activityClass
import net.zenrinex.enterpriseapp.utils.getTimesShowed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {

    @Test
    fun launchesOpenMainThenPhoneNumberThenMain() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher intent is resolved from the manifest, so the splash class comes from its
        // component name.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splashClass = activityClass(launcher.component!!.className)

        for ((opens, stored) in listOf(MainActivity::class to 1, PhoneNumberActivity::class to 2, MainActivity::class to 2)) {
            // App state persists between passes, so each launch sees the count the previous one
            // stored.
            val splash = Robolectric.buildActivity(splashClass, launcher).setup().get()
            assertEquals(opens.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
            assertEquals(stored, getTimesShowed(app))
            assertTrue(splash.isFinishing)
        }
    }
}

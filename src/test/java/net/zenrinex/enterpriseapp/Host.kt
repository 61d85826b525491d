package net.zenrinex.enterpriseapp

import android.app.Activity
import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, as the device would while the network answers, until [done] holds. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The activity class of a component's class name, such as the launcher intent's. */
@Suppress("UNCHECKED_CAST")
fun activityClass(name: String) = Class.forName(name) as Class<Activity>

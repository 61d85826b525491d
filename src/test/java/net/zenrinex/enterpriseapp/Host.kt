package net.zenrinex.enterpriseapp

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

/*
 * Routes each launch to PhoneNumberActivity or MainActivity using a stored launch counter,
 * advances that counter until it reaches 2, then finishes so the splash is not kept in the back
 * stack.
 */
package net.zenrinex.enterpriseapp.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import net.zenrinex.enterpriseapp.R
import net.zenrinex.enterpriseapp.utils.getTimesShowed
import net.zenrinex.enterpriseapp.utils.setTimesShowed

class SplashScreen : AppCompatActivity() {

    companion object {
        const val RC_STORAGE = 1000
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        setup()
    }

    private fun setup() {
        // the phone number screen is shown only when the stored counter is 1
        val count = getTimesShowed(this)
        if (count == 1) {
            startActivity(Intent(this, PhoneNumberActivity::class.java))
        } else {
            startActivity(Intent(this, MainActivity::class.java))
        }

        // If the counter reads 0, this launch opens MainActivity and stores 1. The next launch
        // opens the phone screen and stores 2, and every later launch opens MainActivity with the
        // counter left at 2.
        if (count < 2) {
            setTimesShowed(this, count + 1)
        }

        finish()
    }
}

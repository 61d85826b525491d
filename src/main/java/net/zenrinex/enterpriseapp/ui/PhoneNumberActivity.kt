/*
 * Collects an optional phone number, registers it with the server alongside the stored push token,
 * then moves on to MainActivity. Skip goes straight on. Continue checks only that the field is not
 * empty, swaps the button for a loading indicator and posts asynchronously. The outcome is shown
 * in a Snackbar whose dismissal leads to MainActivity.
 */
package net.zenrinex.enterpriseapp.ui

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import kotlinx.android.synthetic.main.activity_phone_number.*
import net.zenrinex.enterpriseapp.R
import net.zenrinex.enterpriseapp.data.model.BaseResponse
import net.zenrinex.enterpriseapp.data.model.Token
import net.zenrinex.enterpriseapp.data.remote.EGLApiInterface
import net.zenrinex.enterpriseapp.services.EGLFirebaseMessagingService
import net.zenrinex.enterpriseapp.utils.getLocalToken
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class PhoneNumberActivity : AppCompatActivity() {

    private val log = PhoneNumberActivity::class.java.simpleName

    /**
     * The client uses the messaging service's base URL, so it posts to the same registration
     * endpoint.
     */
    private val retrofit = Retrofit.Builder().baseUrl(EGLFirebaseMessagingService.BASE_URL)
        .addConverterFactory(
        GsonConverterFactory.create()).build()
    private val apiService = retrofit.create(EGLApiInterface::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_number)

        setup()
    }

    private fun setup() {
        continueBtn.setOnClickListener { savePhoneNumber() }
        skipBtn.setOnClickListener {
            showNextActivity()
        }
    }

    private fun savePhoneNumber() {
        val phone = phoneInput.text.toString()

        // Passing close as false keeps the user on this screen to correct the input.
        // Whitespace-only text still passes this check.
        if (phone.isEmpty()) {
            showMessage("Enter a valid phone number", false)
            return
        }

        // Hiding and disabling the button while the request is in flight stops a second tap from
        // sending a duplicate registration.
        loadingIndicator.visibility = View.VISIBLE
        continueBtn.visibility = View.GONE
        continueBtn.isEnabled = false

        val oldToken = getLocalToken(this)

        // The stored token fills both token slots, because this request adds a phone number rather
        // than reporting a changed token.
        apiService.sendToken(
            Token(
                oldToken,
                "android",
                oldToken,
                phone
            )
        ).enqueue(object : Callback<BaseResponse> {
            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                Log.d(log, "Error occured: ${t.message}")
                // The button is restored, but showMessage defaults close to true, so the failure
                // Snackbar still moves on to MainActivity once dismissed.
                loadingIndicator.visibility = View.GONE
                continueBtn.visibility = View.VISIBLE
                continueBtn.isEnabled = true

                showMessage("Error occurred while saving phone number")
            }

            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                // Retrofit calls onResponse for any HTTP status, so an error status is handed to
                // onFailure.
                if (!response.isSuccessful) return onFailure(call, HttpException(response))
                Log.d(log, "${response.body()?.message} -- sent to server.")
                // The button stays hidden because the screen leaves when the Snackbar is dismissed.
                loadingIndicator.visibility = View.GONE
                continueBtn.isEnabled = true

                showMessage("Phone number saved successfully")
            }
        })

    }

    private fun showMessage(msg: String, close: Boolean = true) {
        Snackbar.make(root, msg, Snackbar.LENGTH_SHORT).addCallback(
            object : Snackbar.Callback() {
                // onDismissed fires for every dismissal cause, such as a timeout, a swipe or being
                // replaced by another Snackbar.
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    super.onDismissed(transientBottomBar, event)

                    if (close) showNextActivity()
                }
            }
        ).show()
    }

    private fun showNextActivity() {
        startActivity(Intent(this@PhoneNumberActivity, MainActivity::class.java))
        // Finishing removes this screen from the back stack, so Back from MainActivity does not
        // return here.
        finish()
    }
}

/*
 * Receives Firebase Cloud Messaging tokens and messages. A new token is stored locally, then
 * posted to the server through a Retrofit client built once per service instance. A message
 * carrying a "refresh" key only sets a cached status flag. Any other message becomes a
 * notification whose intent opens MainActivity with the payload's url.
 */
package net.zenrinex.enterpriseapp.services

import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import net.zenrinex.enterpriseapp.data.model.BaseResponse
import net.zenrinex.enterpriseapp.data.model.MessagePayload
import net.zenrinex.enterpriseapp.data.model.Token
import net.zenrinex.enterpriseapp.data.remote.EGLApiInterface
import net.zenrinex.enterpriseapp.ui.MainActivity
import net.zenrinex.enterpriseapp.utils.NotificationUtil
import net.zenrinex.enterpriseapp.utils.getLocalToken
import net.zenrinex.enterpriseapp.utils.setCacheStatus
import net.zenrinex.enterpriseapp.utils.updateTokenLocally
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class EGLFirebaseMessagingService : FirebaseMessagingService() {
    private val log = EGLFirebaseMessagingService::class.java.simpleName

    companion object {
        /**
         * PhoneNumberActivity reuses this base URL, so both classes reach the same registration
         * endpoint.
         */
        const val BASE_URL = "https://portal.insurer.example"
    }

    /**
     * The client is built when the field is initialised, so each service instance gets its own
     * Retrofit and Gson converter.
     */
    private val retrofit =
        Retrofit.Builder().baseUrl(Companion.BASE_URL).addConverterFactory(GsonConverterFactory.create())
            .build()
    private val apiService = retrofit.create<EGLApiInterface>(EGLApiInterface::class.java)

    override fun onNewToken(token: String) {
        updateToken(token)
    }

    private fun updateToken(newToken: String) {
        Log.d(log, "Token is $newToken")
        val oldToken = getLocalToken(this)
        updateTokenLocally(this, newToken)
        // The call is enqueued, so it runs off the calling thread. Success and failure are only
        // logged, and nothing here retries a failed send.
        apiService.sendToken(Token(newToken, "android", oldToken)).enqueue(object : Callback<BaseResponse> {
            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                Log.d(log, "Error occured: ${t.message}")
            }

            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                Log.d(log, "${response.body()?.message} -- sent to server.")
            }
        })
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Any value under "refresh" takes this branch, even an empty string, so such messages
        // never show a notification.
        if (message.data["refresh"] != null) {
            setCacheStatus(this, true)
            return
        }

        message.data?.let {
            val payload = MessagePayload(title = it["title"], body = it["body"], url = it["url"])

            // A missing title or body falls back to fixed text, so a data-only message with
            // neither key still produces a notification.
            val notificationTitle = payload.title ?: "Acme Insurance"
            val notificationMessage = payload.body ?: "New message received"

            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra(MainActivity.EXTRA_URL, payload.url)
            // The current time is used as the action, so intents built for separate messages
            // differ in a field that Intent.filterEquals compares.
            intent.action = System.currentTimeMillis().toString()
            val util = NotificationUtil(this)
            util.createNotification(notificationTitle, notificationMessage, intent)
        } ?: Log.e("HELLO", "Couldn't show notification")
    }
}

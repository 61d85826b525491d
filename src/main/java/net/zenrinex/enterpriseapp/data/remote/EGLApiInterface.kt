/*
 * Declares the Retrofit call that posts a Token as JSON to the device registration path and
 * returns a BaseResponse.
 */
package net.zenrinex.enterpriseapp.data.remote

import net.zenrinex.enterpriseapp.data.model.BaseResponse
import net.zenrinex.enterpriseapp.data.model.Token
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface EGLApiInterface {
    @POST("/get-started/register-device")
    fun sendToken(@Body token: Token): Call<BaseResponse>
}

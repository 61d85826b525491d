/*
 * Carries a nullable status and message, each defaulting to an empty string.
 */
package net.zenrinex.enterpriseapp.data.model

import kotlinx.android.parcel.Parcelize
import android.os.Parcelable

@Parcelize
data class BaseResponse(
    var Status: String? = "",
    var message: String? = "") : Parcelable{
}

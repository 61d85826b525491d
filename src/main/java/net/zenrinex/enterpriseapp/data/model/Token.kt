/*
 * Carries a token, its previous value, a phone and coordinates; type defaults to android,
 * coordinates to zero.
 */
package net.zenrinex.enterpriseapp.data.model

import kotlinx.android.parcel.Parcelize
import android.os.Parcelable

@Parcelize
data class Token(
    var token: String? = "",
    var type: String? = "android",
    var old_token: String? = "",
    var phone: String? = "",
    var lat: Double? = 0.0,
    var lng: Double? = 0.0
) : Parcelable {

}

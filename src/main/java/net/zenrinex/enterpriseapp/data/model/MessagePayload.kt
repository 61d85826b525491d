/*
 * Holds a title, body and url, each nullable and defaulting to empty.
 */
package net.zenrinex.enterpriseapp.data.model

import kotlinx.android.parcel.Parcelize
import android.os.Parcelable

@Parcelize
data class MessagePayload(
    var title: String? = "",
    var body: String? = "",
    var url: String? = "") : Parcelable {
}

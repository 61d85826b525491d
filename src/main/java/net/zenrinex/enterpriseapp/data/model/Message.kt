/*
 * Pairs a message text with a date that defaults to construction time.
 */
package net.zenrinex.enterpriseapp.data.model

import android.os.Parcelable
import android.support.annotation.Keep
import kotlinx.android.parcel.Parcelize
import java.util.Date

/**
 * Keep stops code shrinking from removing this class.
 */
@Keep
@Parcelize
data class Message(var msg: String? = "",
                   var date: Date? = Date()) : Parcelable
{

}

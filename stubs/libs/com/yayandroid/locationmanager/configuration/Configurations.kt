/* Stand-in for the LocationManager library's Configurations (see LocationBaseActivity.kt). */
package com.yayandroid.locationmanager.configuration

object Configurations {
    @JvmStatic
    fun defaultConfiguration(rationalMessage: String, gpsMessage: String) =
        LocationConfiguration(rationalMessage, gpsMessage)
}

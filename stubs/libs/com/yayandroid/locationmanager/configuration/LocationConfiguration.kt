/* Stand-in for the LocationManager library's configuration (see LocationBaseActivity.kt): the messages it was given. */
package com.yayandroid.locationmanager.configuration

class LocationConfiguration(val rationalMessage: String, val gpsMessage: String)

/*
 * Stand-in for the LocationManager library's LocationBaseActivity (the registry serves only a release
 * with another API): only what MainActivity uses. getLocation() asks the platform LocationManager for
 * one fix from an enabled provider and hands it to onLocationChanged, or calls onLocationFailed when
 * no provider is enabled.
 */
package com.yayandroid.locationmanager.base

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.support.v7.app.AppCompatActivity
import com.yayandroid.locationmanager.configuration.LocationConfiguration

abstract class LocationBaseActivity : AppCompatActivity() {

    abstract fun getLocationConfiguration(): LocationConfiguration

    abstract fun onLocationChanged(location: Location?)

    abstract fun onLocationFailed(type: Int)

    @SuppressLint("MissingPermission")
    fun getLocation() {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = manager.getProviders(true).firstOrNull { it != LocationManager.PASSIVE_PROVIDER }
        if (provider == null) {
            onLocationFailed(FAIL_PROVIDER_NOT_AVAILABLE)
            return
        }
        manager.requestSingleUpdate(provider, LocationListener { onLocationChanged(it) }, mainLooper)
    }

    private companion object {
        const val FAIL_PROVIDER_NOT_AVAILABLE = 1
    }
}

/*
 * Stand-in for Play services location, which needs Play services on the device. The fused client
 * the app asks for hands its calls on to Android's LocationManager (GPS provider), which the host
 * simulates: a run feeds fixes with shadowOf(locationManager).simulateLocation.
 */
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.app.Activity
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient =
        LocationManagerClient(activity.getSystemService(LocationManager::class.java))
}

interface FusedLocationProviderClient {
    val lastLocation: Task<Location>

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void>

    fun removeLocationUpdates(callback: LocationCallback): Task<Void>
}

/**
 * Only the GPS provider is used, and requests keep just their fastest interval and minimum
 * distance, dropping priority and the main interval, whereas Play services' fused client blends
 * several sources by those settings.
 */
@SuppressLint("MissingPermission")
private class LocationManagerClient(private val manager: LocationManager) : FusedLocationProviderClient {
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    override val lastLocation: Task<Location>
        get() = Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))

    override fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
        listeners.put(callback, listener)?.let(manager::removeUpdates)
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, request.minUpdateIntervalMillis, request.minUpdateDistanceMeters, listener, looper
        )
        return Tasks.forResult(null)
    }

    override fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let(manager::removeUpdates)
        return Tasks.forResult(null)
    }
}

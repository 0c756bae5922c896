/*
 * Reports whether the activity holds fine location permission; a coarse-only grant returns false.
 */
package com.taltanex.sportler.tooling

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

fun isLocationPermissionsGranted(activity: Activity): Boolean {
    return ContextCompat.checkSelfPermission(
        activity,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
}

/*
 * Tracks the device position with LocationManager and passes fixes to melding, at most once per
 * intervalSec seconds. start, which needs fine-location permission, seeds laatste from a last
 * known fix and registers one listener on the GPS and network providers. Every fix updates
 * laatste. meldNu reports laatste at once, and stop unregisters the listener.
 */
package nl.ralbelia.protrxptt.gps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * GPS + melden. Houdt de laatste plaats bij en meldt hem op interval, met Android's eigen
 * LocationManager.
 */
class Positie(
    private val ctx: Context,
    private val intervalSec: () -> Int,
    private val melding: (lat: Double, lon: Double, precisie: Float) -> Unit,
) {
    private val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    @Volatile var laatste: Location? = null
        private set
    private var laatstGemeld = 0L

    private val luisteraar = object : LocationListener {
        override fun onLocationChanged(loc: Location) {
            laatste = loc
            val nu = System.currentTimeMillis()
            // intervalSec() is read on every fix, so a new interval takes effect without a
            // restart. With 30 s, a fix 10 000 ms after the last report is only stored, and the
            // next one from 30 000 ms on is reported.
            if (nu - laatstGemeld >= intervalSec() * 1000L) {
                laatstGemeld = nu
                melding(loc.latitude, loc.longitude, loc.accuracy)
            }
        }
        @Deprecated("Alleen nodig voor Android 8/9")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    fun toegestaan(): Boolean = ContextCompat.checkSelfPermission(
        ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Start GPS-updates; doet niets zonder locatierechten. */
    fun start() {
        if (!toegestaan()) return
        try {
            laatste = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                // GPS fixes come at most every 5 s or 5 m, and network fixes every 15 s or 25 m.
                // Both feed the same listener on the main looper.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 5f, luisteraar, Looper.getMainLooper())
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000L, 25f, luisteraar, Looper.getMainLooper())
        } catch (_: Throwable) {}
    }

    /** Meld direct de laatst bekende plaats, zonder op het interval te wachten. */
    fun meldNu() {
        // Resetting laatstGemeld makes the listener wait a full interval after this report.
        laatste?.let { laatstGemeld = System.currentTimeMillis(); melding(it.latitude, it.longitude, it.accuracy) }
    }

    fun stop() { try { lm.removeUpdates(luisteraar) } catch (_: Throwable) {} }
}

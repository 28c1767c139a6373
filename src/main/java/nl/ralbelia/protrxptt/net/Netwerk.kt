/*
 * Watches the device's default network through a ConnectivityManager callback, keeping a label for
 * the current transport in huidig and a short timestamped log of changes. start registers the
 * callback once, and later calls only replace the stored opWissel, which runs each time a network
 * becomes available. The log keeps at most six entries, newest first, and geschiedenis renders it
 * as text.
 */
package nl.ralbelia.protrxptt.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * Bewaakt netwerkwissels (4G↔WiFi) en houdt een korte geschiedenis bij.
 */
object Netwerk {
    @Volatile private var opWissel: (() -> Unit)? = null
    /** "wifi" | "mobiel (4G)" | "ethernet" | "anders" | "geen" | "?" */
    @Volatile var huidig: String = "?"
        private set
    private val historie = ArrayDeque<String>()
    @Volatile private var gestart = false

    fun start(ctx: Context, opWissel: () -> Unit) {
        this.opWissel = opWissel
        // Only the first call registers a callback, so repeated starts do not add more.
        if (gestart) return
        gestart = true
        // Any exception during registration is discarded; since gestart is already set, later
        // calls do not retry.
        runCatching {
            val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    val caps = runCatching { cm.getNetworkCapabilities(network) }.getOrNull()
                    val soort = soort(caps)
                    huidig = soort
                    noteer("nieuw netwerk: $soort")
                    runCatching { Netwerk.opWissel?.invoke() }   // wissel melden
                }
                override fun onLost(network: Network) {
                    noteer("netwerk weg")
                    huidig = "geen"
                }
                // Updates only the label, without logging or calling opWissel.
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    huidig = soort(caps)
                }
            })
        }
    }

    /**
     * When several transports are reported, wifi is chosen first, then cellular, then ethernet.
     */
    private fun soort(caps: NetworkCapabilities?): String = when {
        caps == null -> "geen"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobiel (4G)"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        else -> "anders"
    }

    private fun noteer(wat: String) {
        val ts = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        synchronized(historie) {
            historie.addFirst("$ts  $wat")
            // Trims from the oldest end, so a seventh entry pushes out the oldest one.
            while (historie.size > 6) historie.removeLast()
        }
    }

    fun geschiedenis(): String = synchronized(historie) { if (historie.isEmpty()) "(geen wissels)" else historie.joinToString("\n") }
}

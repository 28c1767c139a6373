/*
 * Builds a JSON description of this device for the gatekeeper: the stored per-install UUID from
 * Instellingen, the Android ID, Build fields, the serial number and any IMEIs. Every hardware
 * lookup is wrapped so that a missing permission or an absent service gives an empty string or an
 * empty list instead of an exception. As a result, info always returns an object with every key
 * present.
 */
package nl.ralbelia.protrxptt

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Verzamelt apparaatgegevens voor de vingerafdruk-controle:
 * Android-ID, model, fabrikant, hardware, serienummer en IMEI (indien beschikbaar).
 */
object Apparaat {

    /** Vingerafdruk van het toestel. */
    @SuppressLint("HardwareIds")
    fun vingerafdruk(ctx: Context): String {
        // Vast, opgeslagen apparaat-ID (eenmalig gegenereerde UUID).
        return Instellingen(ctx).apparaatId
    }

    /** Volledige JSON-beschrijving voor de poortwachter. */
    @SuppressLint("HardwareIds")
    fun info(ctx: Context): JSONObject {
        val o = JSONObject()
        o.put("vingerafdruk", vingerafdruk(ctx))
        o.put("android_id", androidId(ctx))
        // The ?: "" fallbacks keep each key in the JSON even when a Build field is null.
        o.put("fabrikant", Build.MANUFACTURER ?: "")
        o.put("model", Build.MODEL ?: "")
        o.put("toestel", Build.DEVICE ?: "")
        o.put("board", Build.BOARD ?: "")
        o.put("hardware", Build.HARDWARE ?: "")
        o.put("android", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")")
        o.put("serienummer", serienummer())
        // The IMEI list becomes a JSON array, so without telephony or permission the key holds []
        // rather than being left out.
        o.put("imei", JSONArray(imeis(ctx)))
        o.put("app_versie", BuildConfig.VERSION_NAME)
        return o
    }

    @SuppressLint("HardwareIds")
    private fun androidId(ctx: Context): String = try {
        // Any Throwable, including a SecurityException, yields "", as does a null result.
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    } catch (e: Throwable) { "" }

    @SuppressLint("MissingPermission", "HardwareIds")
    private fun serienummer(): String {
        return try {
            // From API 26 getSerial is used, which needs phone-state permission, and a refusal is
            // caught as "". Older versions read the static Build.SERIAL field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Build.getSerial()
            } else {
                @Suppress("DEPRECATION")
                (Build.SERIAL ?: "")
            }
        } catch (e: Throwable) { "" }
    }

    @SuppressLint("MissingPermission", "HardwareIds")
    private fun imeis(ctx: Context): List<String> {
        return try {
            // Without a TelephonyManager the function returns an empty list at once.
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return emptyList()
            // A linked set keeps the first-seen order and drops duplicates, so two slots reporting
            // the same IMEI give one entry.
            val out = linkedSetOf<String>()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val aantal = try {
                    // activeModemCount is used from API 30 and phoneCount on 26–29. If reading the
                    // count throws, one slot is assumed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) tm.activeModemCount else tm.phoneCount
                } catch (e: Throwable) { 1 }
                // coerceAtLeast(1) makes a reported count of 0 still query slot 0.
                for (i in 0 until aantal.coerceAtLeast(1)) {
                    try {
                        // Each slot is tried on its own, so one failing slot does not lose the
                        // others. Blank values are skipped.
                        tm.getImei(i)?.let { if (it.isNotBlank()) out.add(it) }
                    } catch (e: Throwable) { }
                }
            }
            // The deviceId fallback runs only when the per-slot loop found nothing, which includes
            // every pre-26 device, where the loop is skipped.
            if (out.isEmpty()) {
                @Suppress("DEPRECATION")
                try { tm.deviceId?.let { if (it.isNotBlank()) out.add(it) } } catch (e: Throwable) {}
            }
            out.toList()
        } catch (e: Throwable) { emptyList() }
    }
}

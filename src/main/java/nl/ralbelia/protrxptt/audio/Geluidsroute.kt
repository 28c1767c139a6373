/*
 * Chooses which audio input and output devices the app should use and keeps the system's
 * communication routing in line with that choice. Three flags steer every method: telefoon makes
 * the whole object a no-op, geforceerdIntern pins output to the built-in speaker and drops
 * external inputs, and watchAdres hides one device by address. uitgang and ingang pick devices by
 * walking the UIT and ING priority lists. synchroniseer applies the choice, through
 * setCommunicationDevice on API 31 and later or Bluetooth SCO below that, and then updates
 * scoActief and externActief. luister reruns synchroniseer whenever devices are added or removed,
 * until stopLuisteren is called.
 */
package nl.ralbelia.protrxptt.audio

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

object Geluidsroute {

    /**
     * When true, every routing method returns early without touching AudioManager, and uitgang and
     * ingang return null.
     */
    @Volatile var telefoon: Boolean = false
    @Volatile var geforceerdIntern: Boolean = false
    /** Horloge-adres om uit te sluiten. */
    @Volatile var watchAdres: String? = null
    @Volatile var scoActief: Boolean = false
        private set
    @Volatile var externActief: Boolean = false
        private set

    /**
     * Output preference order. The first type in this list that has a non-excluded device wins,
     * wherever that device sits in the array from getDevices. A Bluetooth SCO device therefore
     * beats wired headphones, and A2DP is used only when nothing earlier is present.
     */
    private val UIT = listOf(
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_ACCESSORY,
        AudioDeviceInfo.TYPE_LINE_ANALOG,
        AudioDeviceInfo.TYPE_AUX_LINE,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
    )
    /**
     * Input preference order. It has no analog-line, headphone or A2DP entries, so those devices
     * never count as an input.
     */
    private val ING = listOf(
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_ACCESSORY
    )

    /**
     * Non-null while a device callback is held, which keeps luister from registering twice.
     */
    private var callback: AudioDeviceCallback? = null

    /**
     * Compares a device's address with watchAdres, ignoring case. With no watchAdres set, or when
     * reading the address throws, nothing is excluded.
     */
    private fun isWatch(d: AudioDeviceInfo): Boolean {
        val adres = watchAdres ?: return false
        val naam = try { d.address } catch (_: Throwable) { null }
        return naam != null && naam.equals(adres, ignoreCase = true)
    }

    fun uitgang(am: AudioManager): AudioDeviceInfo? {
        if (telefoon) return null
        // Forced-internal mode skips the priority list and returns the built-in speaker, or null
        // if none is listed.
        if (geforceerdIntern) {
            return try {
                am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            } catch (_: Throwable) { null }
        }
        return try {
            val devs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            for (t in UIT) {
                val d = devs.firstOrNull { it.type == t && !isWatch(it) }
                if (d != null) return d
            }
            // Falls back to the built-in speaker only when no preferred type matched; any
            // exception yields null.
            devs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        } catch (_: Throwable) { null }
    }

    fun ingang(am: AudioManager): AudioDeviceInfo? {
        if (telefoon) return null
        // In forced-internal mode no external input is ever chosen.
        if (geforceerdIntern) return null
        return try {
            val devs = am.getDevices(AudioManager.GET_DEVICES_INPUTS)
            for (t in ING) {
                val d = devs.firstOrNull { it.type == t && !isWatch(it) }
                if (d != null) return d
            }
            null
        } catch (_: Throwable) { null }
    }

    /**
     * True when a non-excluded Bluetooth SCO or TYPE_BLE_HEADSET output is present; any failure
     * counts as absent.
     */
    fun btAanwezig(am: AudioManager): Boolean = try {
        am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            (it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLE_HEADSET) && !isWatch(it)
        }
    } catch (_: Throwable) { false }

    fun synchroniseer(am: AudioManager) {
        if (telefoon) return
        try {
            if (geforceerdIntern) {
                // Forced-internal mode undoes any routing set up earlier, then reports both flags
                // as off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try { am.clearCommunicationDevice() } catch (_: Throwable) { }
                } else {
                    try {
                        if (am.isBluetoothScoOn) { am.stopBluetoothSco(); am.isBluetoothScoOn = false }
                        if (am.mode == AudioManager.MODE_IN_COMMUNICATION) am.mode = AudioManager.MODE_NORMAL
                    } catch (_: Throwable) { }
                }
                scoActief = false; externActief = false; return
            }

            val bt = btAanwezig(am)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Picks from availableCommunicationDevices in the same UIT order.
                // setCommunicationDevice is called only when the target's id differs from the
                // current device, and routing is cleared when no preferred device is available.
                @Suppress("DEPRECATION")
                val doel = UIT.firstNotNullOfOrNull { t ->
                    am.availableCommunicationDevices.firstOrNull { it.type == t && !isWatch(it) }
                }
                if (doel != null) {
                    val huidig = am.communicationDevice
                    if (huidig == null || huidig.id != doel.id) am.setCommunicationDevice(doel)
                } else {
                    am.clearCommunicationDevice()
                }
                // On API 31 and later, scoActief only mirrors btAanwezig and does not depend on
                // whether setCommunicationDevice took effect.
                scoActief = bt
            } else {
                // Onder API 31: SCO alleen als er een BT-headset is.
                if (bt) {
                    // SCO is started only once; this check keeps repeated synchroniseer calls from
                    // restarting it.
                    if (!am.isBluetoothScoOn) {
                        am.mode = AudioManager.MODE_IN_COMMUNICATION
                        am.startBluetoothSco()
                        am.isBluetoothScoOn = true
                    }
                    scoActief = true
                } else {
                    if (am.isBluetoothScoOn) { am.stopBluetoothSco(); am.isBluetoothScoOn = false }
                    if (am.mode == AudioManager.MODE_IN_COMMUNICATION) am.mode = AudioManager.MODE_NORMAL
                    scoActief = false
                }
            }

            val uit = uitgang(am)
            // External means a non-speaker output or any ING input. Example: with only wired
            // headphones plugged in, uitgang returns the headphones, so the result is true; with
            // only the built-in speaker and no ING input, it is false.
            externActief = !((uit == null || uit.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) && ingang(am) == null)
            if (scoActief) {
                // While SCO is active, the voice-call stream is raised to its maximum. Flags 0
                // means no volume UI is shown.
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0)
            }
        } catch (_: Throwable) { }
    }

    fun luister(am: AudioManager) {
        if (telefoon || callback != null) return
        val cb = object : AudioDeviceCallback() {
            // Each added or removed device triggers a full resync on the main-looper handler
            // passed below.
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) = synchroniseer(am)
            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) = synchroniseer(am)
        }
        callback = cb
        try { am.registerAudioDeviceCallback(cb, Handler(Looper.getMainLooper())) } catch (_: Throwable) { }
    }

    fun stopLuisteren(am: AudioManager) {
        // Unregisters and clears callback, so a later luister call can register again.
        callback?.let { try { am.unregisterAudioDeviceCallback(it) } catch (_: Throwable) { } }
        callback = null
    }

    fun uit(am: AudioManager) {
        if (telefoon) return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice()
            } else {
                if (am.isBluetoothScoOn) { am.stopBluetoothSco(); am.isBluetoothScoOn = false }
                if (am.mode == AudioManager.MODE_IN_COMMUNICATION) am.mode = AudioManager.MODE_NORMAL
            }
            // Only scoActief is reset here; externActief keeps its last value.
            scoActief = false
        } catch (_: Throwable) { }
    }
}

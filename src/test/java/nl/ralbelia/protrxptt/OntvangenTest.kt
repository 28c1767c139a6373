/*
 * Covers reception. bravoSpreekt lets a second radio join our channel, press PTT and send one
 * second of a 440 Hz tone. It waits for the first speaker log line and reads the peak in dBFS from
 * it. The second test compares that peak through the internal speaker with the peak through a
 * wired headset under a different boost, and then checks that Bluetooth takes over as the output.
 */
package nl.ralbelia.protrxptt

import android.media.AudioDeviceInfo
import android.media.AudioManager
import nl.ralbelia.protrxptt.audio.Geluidsroute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.device.AudioDevices
import stubs.device.Speaker

/** Banen 6 en 23: een ander spreekt; naam, geluid en tonen; via een externe uitgang met de externe versterking. */
class OntvangenTest : ToestelTest() {

    /** Bravo 2 spreekt een seconde op ons kanaal; geeft de piek in dBFS die de speaker hoorde. */
    private fun bravoSpreekt(bravo: TweedeRadio, amp: Int, tijdens: () -> Unit = {}): Double {
        // The line count before speaking, so only the speaker lines of this turn are searched.
        val ch = t.kanaalId
        val r = regels.size
        bravo.stuur("t" to "kanaal", "kanaal_id" to ch)
        bravo.stuur("t" to "ptt_aan", "kanaal_id" to ch)
        wacht("Bravo 2 spreekt") { t.spreker == "Bravo 2" && t.ontvangt }
        bravo.spreekSeconde(ch, amp)
        // The first speaker sound line of this turn, looked up again on every call.
        val geluid = { regels.drop(r).firstOrNull { it.startsWith("speaker: sound") } }
        wacht("geluid uit de speaker") { geluid() != null }
        // Runs the caller's extra checks while the tone is still playing.
        tijdens()
        bravo.stuur("t" to "ptt_uit", "kanaal_id" to ch)
        wacht("beurt voorbij") { !t.ontvangt && t.spreker == "" }
        // Takes the number before "dBFS" from that line, for example -12.5 from "peak -12.5 dBFS".
        return Regex("peak (-?[0-9.]+) dBFS").find(geluid()!!)!!.groupValues[1].toDouble()
    }

    @Test fun bravoSpreektMetNaamGeluidEnTonen() {
        inloggen()
        val bravo = TweedeRadio()
        try {
            val s = Speaker.stretches
            bravoSpreekt(bravo, 8000) {
                wacht("Bravo 2 als spreker op het scherm") {
                    toestel.screen.texts().let { "Bravo 2" in it && "RECEIVE" in it && "No traffic" !in it }
                }
            }
            assertTrue(Speaker.stretches > s)
            wacht("ontvangsttonen") { toestel.tones.played.containsAll(listOf("PROP_BEEP 80 ms", "PROP_BEEP2 120 ms")) }
        } finally { bravo.weg() }
    }

    @Test fun externeUitgangGaatVoorMetDeExterneVersterking() {
        // The internal boost is 1 and the external boost is 3.
        Instellingen(toestel.app).apply { alsPortofoon = true; volumeBoost = 1; volumeBoostExtern = 3 }
        inloggen()
        val am = toestel.app.getSystemService(AudioManager::class.java)
        val bravo = TweedeRadio()
        try {
            val intern = bravoSpreekt(bravo, 4000)
            AudioDevices.change("wired", true)
            wacht("headset is de uitgang") { Geluidsroute.externActief && Geluidsroute.uitgang(am)?.type == AudioDeviceInfo.TYPE_WIRED_HEADSET }
            val extern = bravoSpreekt(bravo, 4000)
            // The same tone must be between 7 and 12 dB louder through the headset.
            assertTrue("intern $intern dBFS, extern $extern dBFS", extern - intern in 7.0..12.0)
            AudioDevices.change("bluetooth", true)
            // Once Bluetooth is connected as well, it is the output instead of the wired headset.
            assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, Geluidsroute.uitgang(am)?.type)
        } finally {
            bravo.weg()
            // Disconnects both external devices so the next test starts on the internal output.
            listOf("bluetooth", "wired").forEach { AudioDevices.change(it, false) }
            wacht("weer intern") { !Geluidsroute.externActief }
        }
    }
}

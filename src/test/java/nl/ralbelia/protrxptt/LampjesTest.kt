/*
 * Follows the LED stubs through one session: toestel.leds.state holds the current on/off state per
 * colour, and seen holds the sequence of LED events. The test logs in, transmits, receives from a
 * second radio and drops the connection, checking the lamps at each step.
 */
package nl.ralbelia.protrxptt

import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.device.MainLoop

/** Baan 15: de statuslampjes volgen de toestand (de rode noodpuls: NoodTest). */
class LampjesTest : ToestelTest() {

    /** Rood offline, groene puls verbonden, rood bij zenden, groen bij ontvangen, rood na een val. */
    @Test fun lampjesVolgenDeToestand() {
        val lamp = toestel.leds.state
        val gezien = toestel.leds.seen
        inloggen()
        // The first redled.on, while still offline. A redled.off must follow it.
        val aan = gezien.indexOf("redled.on")
        wacht("rood offline, daarna uit") { aan >= 0 && gezien.indexOf("redled.off") > aan }
        // Allows up to 6 s for the green pulse to start.
        wacht("groene puls aan", 6000) { lamp["red"] == false && lamp["green"] == true }
        wacht("groene puls weer uit", 1000) { lamp["green"] == false }

        toestel.screen.key(true, 229)
        wacht("rood bij zenden") { t.zendt && lamp["red"] == true && lamp["green"] == false }
        toestel.screen.key(false, 229)
        wacht("rood uit na zenden") { !t.zendt && lamp["red"] == false }

        val b = TweedeRadio()
        try {
            b.stuur("t" to "kanaal", "kanaal_id" to t.kanaalId)
            b.stuur("t" to "ptt_aan", "kanaal_id" to t.kanaalId)
            wacht("groen bij ontvangen") { t.ontvangt && lamp["green"] == true && lamp["red"] == false }
            // Green must still be on after 600 ms while receiving, unlike the short pulse when
            // idle.
            MainLoop.realTime(600)
            assertEquals("groen blijft aan", true, lamp["green"])
            b.stuur("t" to "ptt_uit", "kanaal_id" to t.kanaalId)
        } finally { b.weg() }

        // Only LED events after this point count for the disconnect.
        val n = gezien.size
        server.disconnect("NL-1001", 1000, "weg")
        wacht("rood na de val") { "redled.on" in gezien.drop(n) }
    }
}

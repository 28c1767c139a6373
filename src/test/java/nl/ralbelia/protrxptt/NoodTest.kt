/*
 * Covers the emergency call. The device's own emergency key counts down while held and then sends
 * nood. An emergency from a second radio sounds an alarm, speaks the name and joins the emergency
 * call. Both paths end with a return to the previous channel once the server ends the emergencies.
 */
package nl.ralbelia.protrxptt

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.device.MainLoop

/** Baan 7: de noodoproep, eigen en van een ander, met het noodgesprek. */
class NoodTest : ToestelTest() {
    /** Noodknop van het telefoonprofiel (229 is daar PTT). */
    private val nood = 135

    /**
     * Ends any emergency still open on the server, so none carries over into the next test.
     */
    @After fun noodgesprekkenAf() { server.endEmergencies() }

    /** Vasthouden telt 3, 2, 1 af met piepjes en verstuurt dan de noodoproep; eerder loslaten verstuurt niets. */
    @Test fun noodknopTeltAfEnVerstuurt() {
        inloggen()
        val kanaal = t.kanaalId
        val van = server.heard.size
        // Released after 1.5 s of loop time, before the countdown finishes.
        toestel.screen.key(true, nood); MainLoop.skip(1500); toestel.screen.key(false, nood)
        assertEquals(0, t.noodAftellen)
        // Lets the rest of the countdown time pass to prove that nothing is sent late.
        MainLoop.skip(3000)
        MainLoop.realTime(300)
        assertFalse("losgelaten: geen noodoproep", heeftGehoord("nood", van))

        // The second attempt starts only once the red LED is off.
        wacht("rood uit") { toestel.leds.state["red"] == false }
        MainLoop.realTime(100)
        val tonen = toestel.tones.played.size
        toestel.screen.key(true, nood)
        val tellen = mutableListOf<Int>()
        // Samples at 500, 1500 and 2500 ms of the hold, halfway through each second, which gives
        // 3, 2 and 1.
        repeat(3) { MainLoop.skip(500); tellen += t.noodAftellen; MainLoop.skip(500) }
        assertEquals(listOf(3, 2, 1), tellen)
        assertTrue(t.noodActief)
        // One beep per count.
        assertEquals(List(3) { "PROP_BEEP2 120 ms" }, toestel.tones.played.drop(tonen))
        wacht("noodoproep verstuurd") { heeftGehoord("nood", van) }
        wacht("gezegd") { gezegd("Emergency call started") }
        wacht("rode puls") { toestel.leds.state["red"] == true }
        toestel.screen.key(false, nood)
        // The emergency call runs on channel 9.
        wacht("noodgesprek op het noodkanaal") { t.kanaalId == 9 }
        server.endEmergencies()
        wacht("noodgesprek voorbij, terug") { !t.noodActief && t.kanaalId == kanaal && gezegd("Emergency ended") }
    }

    /** Een noodoproep van een ander: alarm, naam, noodgesprek op kanaal 9 en na afloop terug. */
    @Test fun noodVanEenAnderGeeftAlarmEnNoodgesprek() {
        inloggen()
        val kanaal = t.kanaalNaam
        val b = TweedeRadio()
        try {
            b.stuur("t" to "nood")
            wacht("alarm gespeeld en naam gezegd") {
                // Expects an alarm sound 0.76 s long, the caller's name spoken, and the status
                // line naming the caller.
                regels.any { it.startsWith("speaker: sound 0.76 s") } && gezegd("Bravo 2") && t.statusTekst == "Emergency: Bravo 2"
            }
            wacht("noodgesprek op kanaal 9") { t.noodActief && t.kanaalNaam == "Nood" && gezegd("Emergency call connected") }
            b.stuur("t" to "nood_af")
            wacht("terug naar het oude kanaal") { !t.noodActief && t.kanaalNaam == kanaal && gezegd("Emergency ended") }
        } finally { b.weg() }
    }
}

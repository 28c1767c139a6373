/*
 * Walks the settings screen after login: klik taps an element, swiping up until it appears, and
 * the effects are checked through the tone log, Instellingen, Knoppen, server messages and speech.
 * Other tests cover logout teardown, the value limits of Instellingen, and the one-time move of
 * values from the plain SharedPreferences store "protrxptt".
 */
package nl.ralbelia.protrxptt

import android.content.Context
import android.content.Intent
import nl.ralbelia.protrxptt.dienst.PortoDienst
import nl.ralbelia.protrxptt.knoppen.Knopfunctie
import nl.ralbelia.protrxptt.knoppen.Knoppen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import stubs.device.MainLoop

/** Baan 12: de instellingen op het radioscherm veranderen wat de app doet; en de regels van Instellingen. */
class InstellingenTest : ToestelTest() {

    /** Tikt met een vinger op [knop], de eerste na het element dat [na] toont; zolang hij niet in beeld is, veegt hij omhoog. */
    private fun klik(knop: String, na: String? = null) {
        // At most 15 tries. Each miss swipes up once before trying again.
        repeat(15) {
            if (toestel.screen.tap(knop, na) != null) { MainLoop.idle(50); return }
            toestel.screen.swipe(up = true)
        }
        fail("'$knop' komt niet in beeld")
    }

    private fun openInstellingen() { inloggen(); toestel.screen.tap("Settings"); MainLoop.idle(100) }

    @Test fun toonLeerknopKanaalgrensEnDiagnose() {
        openInstellingen()
        // Two taps on the arrow after "Transmit start" step through the start tones. Each choice
        // is played, so the last two tones played are the two that were heard.
        repeat(2) { klik("›", na = "Transmit start") }
        assertEquals("beluisterd", listOf("PROP_NACK 150 ms", "PROP_PROMPT 100 ms"), toestel.tones.played.takeLast(2))
        klik("PTT", na = "Learn a button")
        // After choosing PTT under "Learn a button", the next key down and up (code 188) is
        // learned.
        toestel.screen.key(true, 188); MainLoop.idle(50); toestel.screen.key(false, 188); MainLoop.idle(50)
        // Only the learned PTT mapping is stored as an override.
        assertEquals(mapOf(Knopfunctie.PTT to 188), Instellingen(toestel.app).knopOverrides())
        assertTrue("knoplog", toestel.screen.texts().any { it.startsWith("kc=188 sc=0 down") })
        toestel.tones.played.clear()
        val van = server.heard.size
        toestel.screen.key(true, 188)
        wacht("PTT met de geleerde toets") { heeftGehoord("ptt_aan", van) && t.zendt }
        MainLoop.idle(50)
        // Only the chosen start tone sounds when transmitting begins.
        assertEquals("gekozen zendstart-toon", listOf("PROP_PROMPT 100 ms"), toestel.tones.played.toList())
        toestel.screen.key(false, 188)
        wacht("PTT los") { heeftGehoord("ptt_uit", van) }

        // Fourteen taps on minus after "Channel limit" must leave maxKanalen at 2.
        repeat(14) { klik("−", na = "Channel limit") }
        assertEquals(2, Knoppen.maxKanalen(toestel.app))
        // Knob position 3 is above the limit of 2, so the app announces that the channel is not in
        // use.
        toestel.broadcast(Intent("com.dfl.knob").putExtra("frequencyNum", 3))
        wacht("stand 3 ligt boven de grens") { gezegd("Channel not in use") }

        // Each diagnostic block must show at least one line starting with its prefix.
        for (d in listOf("KNOB SENSOR", "AUDIO (", "VERBINDING", "Refresh")) assertTrue(d, toestel.screen.texts().any { it.startsWith(d) })
        klik("Refresh")
    }

    /**
     * The living threads named udp-rx.
     */
    private fun udpDraden() = Thread.getAllStackTraces().keys.filter { it.name == "udp-rx" && it.isAlive }.toSet()

    @Test fun uitloggenToontLoginEnVergeetAlles() {
        val udpVoor = udpDraden()
        openInstellingen()
        // The difference keeps only the UDP threads started by this login.
        val udp = udpDraden() - udpVoor
        assertTrue("UDP-spoor aangeboden", udp.isNotEmpty())
        klik("Log out")
        wacht("loginscherm") { toestel.screen.find("Inloggen") != null && !PortoDienst.draait }
        wacht("UDP-spoor dicht") { udp.none { it.isAlive } }
        assertNull(Account.lees(toestel.app))
        assertFalse(Instellingen(toestel.app).ingelogd())
        // Logout must also cancel the scheduled alarm whose description contains Waakhond.
        assertTrue("geen waakhond meer", toestel.alarms.scheduled.none { toestel.alarms.describe(it).contains("Waakhond") })
    }

    @Test fun grenzenEnKnopOverrides() {
        val ins = Instellingen(toestel.app)
        // The setters clamp their values: 9 and 7 become 6, and 0 and -1 become 1.
        ins.volumeBoost = 9; ins.micBoost = 0; ins.volumeBoostExtern = 7; ins.micBoostExtern = -1
        assertEquals(listOf(6, 1, 6, 1), listOf(ins.volumeBoost, ins.micBoost, ins.volumeBoostExtern, ins.micBoostExtern))
        // The GPS interval is clamped to between 5 and 600 seconds.
        ins.gpsIntervalSec = 1; assertEquals(5, ins.gpsIntervalSec)
        ins.gpsIntervalSec = 1000; assertEquals(600, ins.gpsIntervalSec)
        // Codes 0 and -3 are not stored, so only the SCHERM mapping survives.
        ins.zetKnop(Knopfunctie.PTT, 0); ins.zetKnop(Knopfunctie.NOOD, -3); ins.zetKnop(Knopfunctie.SCHERM, 131)
        assertEquals(mapOf(Knopfunctie.SCHERM to 131), ins.knopOverrides())
    }

    @Test fun oudeOnversleuteldeGegevensGaanEenmaalOver() {
        // The old unencrypted store holds the values before nieuwProces restarts the app.
        val oud = toestel.app.getSharedPreferences("protrxptt", Context.MODE_PRIVATE)
        oud.edit().putString("token", "oud").putInt("boost", 4).commit()
        // After the restart, the values appear through Instellingen and the old store is empty.
        nieuwProces()
        val ins = Instellingen(toestel.app)
        assertEquals("oud" to 4, ins.token to ins.volumeBoost)
        assertTrue("gewone opslag leeg", oud.all.isEmpty())
        // A value written to the old store after the move is not taken over: the earlier token
        // stays, and the new value remains in the plain store.
        oud.edit().putString("token", "ouder").commit()
        nieuwProces()
        assertEquals("versleuteld token blijft", "oud", Instellingen(toestel.app).token)
        assertEquals("ouder", oud.getString("token", null))
    }
}

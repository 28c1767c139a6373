/*
 * Checks that the device model selects a button profile and that its keys and broadcasts become
 * functions. The rule sets the model to S380 before each test body runs, because the App picks the
 * profile when it starts. herkentHetToestelStapVoorStap then changes model, manufacturer, brand
 * and touchscreen through Robolectric shadows and calls herken directly.
 */
package nl.ralbelia.protrxptt

import android.content.Intent
import android.content.pm.PackageManager
import nl.ralbelia.protrxptt.knoppen.Knopfunctie
import nl.ralbelia.protrxptt.knoppen.Knoppen
import nl.ralbelia.protrxptt.knoppen.Knopprofiel
import nl.ralbelia.protrxptt.knoppen.Knopprofielen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** Baan 13 en Knopprofielen.herken: het toestel wordt herkend, zijn toetsen en broadcasts worden functies. */
class KnopprofielenTest : ToestelTest() {

    /** Het toestel is een S380 al vóór het aangaat (de App kiest bij zijn start het profiel). */
    @get:Rule val s380 = TestRule { test, _ ->
        object : Statement() { override fun evaluate() { ShadowBuild.setModel("S380"); test.evaluate() } }
    }

    /**
     * Covers the S380 name key, PTT by key and by the camdown/camup broadcasts, an override of key
     * 131, and knob positions sent as key codes.
     */
    @Test fun s380ToetsenEnBroadcastsWordenFuncties() {
        inloggen()
        assertEquals("Inrico S380 (smart, touchscreen)", t.profielNaam)
        druk(131)
        wacht("naam gezegd") { gezegd("Radio Alfa 1. I D NL-1001") }

        zendMet("PTT-toets", { toestel.screen.key(true, 289) }, { toestel.screen.key(false, 289) })
        zendMet("broadcast", { toestel.broadcast(Intent("com.dfl.a9.camdown")) }, { toestel.broadcast(Intent("com.dfl.a9.camup")) })

        // Remaps key 131 to announce the channel. herlaadOverrides makes the running app pick up
        // the new mapping.
        Instellingen(toestel.app).zetKnop(Knopfunctie.KANAAL_ZEGGEN, 131)
        Knoppen.herlaadOverrides(toestel.app)
        druk(131)
        wacht("override: kanaal gezegd") { gezegd("Channel ${t.kanaalNaam}") }
        // The name was spoken only once, at the first press, so the second press used the
        // override.
        assertEquals(1, regels.count { it.contains("Radio Alfa 1") })

        // Two targets: a channel other than the current one and id 1, then the first channel.
        // Position is the list index plus 1 and the key is 131 plus the position, so the first
        // channel is key 132.
        for (doel in listOf(t.kanalen.first { it.id != t.kanaalId && it.id != 1 }, t.kanalen.first())) {
            val stand = t.kanalen.indexOf(doel) + 1
            druk(131 + stand)
            wacht("knopstand $stand") { t.kanaalId == doel.id }
        }
    }

    @Test fun herkentHetToestelStapVoorStap() {
        // Sets model, manufacturer, brand and touchscreen feature, then returns what herken makes
        // of them.
        fun toestel(model: String, fabrikant: String = "acme", merk: String = "acme", scherm: Boolean = true): Knopprofiel {
            ShadowBuild.setModel(model); ShadowBuild.setManufacturer(fabrikant); ShadowBuild.setBrand(merk)
            shadowOf(toestel.app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, scherm)
            return Knopprofielen.herken(toestel.app)
        }
        val s380 = toestel("S380")
        assertEquals(listOf(132, setOf(131), setOf(289)), listOf(s380.knopstandBasis, s380.naamZeggen, s380.ptt))
        assertEquals(16, toestel("T522A").draaiknopKanalen)
        // By brand Inrico, by manufacturer alps, by model TVH31, by a missing touchscreen, or
        // otherwise as a phone: each case gives the shown profile instance.
        assertSame(Knopprofielen.INRICO_GENERIEK, toestel("X1", merk = "Inrico"))
        assertSame(Knopprofielen.GENERIEK, toestel("X1", merk = "Sonim"))
        assertSame(Knopprofielen.INRICO_GENERIEK, toestel("AB_T777", fabrikant = "alps"))
        assertSame(Knopprofielen.TELEFOON, toestel("AB_T777"))
        assertSame(Knopprofielen.ALPS_TVH512_PROFIEL, toestel("TVH31", fabrikant = "unknown"))
        assertSame(Knopprofielen.GENERIEK, toestel("X1", scherm = false))
        assertSame(Knopprofielen.TELEFOON, toestel("X1"))
    }
}

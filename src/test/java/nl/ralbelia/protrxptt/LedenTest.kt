/*
 * Checks the member list and the map as Bravo 2, with Charlie 3 on a second radio, plus reporting
 * of the device's own GPS position. vet reads the Compose text layout through the semantics
 * GetTextLayoutResult action to see whether a name is bold. kaart searches the view tree of the
 * activity for the osmdroid MapView, whose overlays hold the member markers.
 */
package nl.ralbelia.protrxptt

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import stubs.device.MainLoop
import stubs.device.Screen

/** Banen 8 en 9: ledenlijst en kaart, en de eigen GPS-positie. */
class LedenTest : ToestelTest() {

    /**
     * Asks the node to fill the list with its text layout. It expects exactly one layout and
     * reports whether its font weight is Bold.
     */
    private fun vet(e: Screen.Element): Boolean {
        val l = mutableListOf<TextLayoutResult>()
        e.node!!.config[SemanticsActions.GetTextLayoutResult].action!!(l)
        return l.single().layoutInput.style.fontWeight == FontWeight.Bold
    }

    /**
     * Depth first: returns the view itself if it is a MapView, otherwise the first MapView among
     * its children.
     */
    private fun kaart(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { kaart(g.getChildAt(it)) } }

    /** Online leden eerst, de spreker gemarkeerd, en posities als markers op de kaart. */
    @Test fun ledenlijstEnKaart() {
        inloggen("1002", "bravo1002")
        val c = TweedeRadio("1003", "charlie1003")
        try {
            c.stuur("t" to "kanaal", "kanaal_id" to t.kanaalId)
            wacht("Charlie 3 online") { t.leden.any { it.naam == "Charlie 3" && it.online } }
            c.stuur("t" to "ptt_aan", "kanaal_id" to t.kanaalId)
            wacht("Charlie 3 spreekt") { t.spreker == "Charlie 3" }
            MainLoop.idle(50)
            val els = toestel.screen.elements()
            // Keeps only the known names that come after the "IN THIS CHANNEL" heading, in screen
            // order.
            val lijst = els.drop(els.indexOfFirst { it.label == "IN THIS CHANNEL" }).filter { it.label in setOf("Alfa 1", "Bravo 2", "Charlie 3", "Meldkamer") }
            // The online members Bravo 2 and Charlie 3 come before Alfa 1 and Meldkamer.
            assertEquals(listOf("Bravo 2", "Charlie 3", "Alfa 1", "Meldkamer"), lijst.map { it.label })
            // Only the current speaker, Charlie 3, is bold.
            assertEquals(listOf(false, true, false, false), lijst.map { vet(it) })

            c.stuur("t" to "positie", "lat" to 52.37, "lon" to 4.89)
            wacht("positie van Charlie 3") { t.leden.any { it.naam == "Charlie 3" && it.lat == 52.37 && it.lon == 4.89 } }
            toestel.screen.tap("Map")
            MainLoop.idle(100)
            val kaart = checkNotNull(kaart(toestel.activity!!.window.decorView)) { "geen kaart op het scherm" }
            val m = kaart.overlays.filterIsInstance<Marker>().single { it.title == "Charlie 3" }
            assertEquals(52.37, m.position.latitude, 1e-9)
            assertEquals(4.89, m.position.longitude, 1e-9)
            // Bravo 2 is this device, so it has no marker of its own.
            assertFalse("geen marker voor zichzelf", kaart.overlays.filterIsInstance<Marker>().any { it.title == "Bravo 2" })
        } finally { c.weg() }
    }

    /** GPS: een fix gaat als positie naar de server en staat in de toestand; binnen het interval niet nog eens. */
    @Test fun gpsWordtGemeldOpInterval() {
        // Set before login so that the app uses an interval of 5 s.
        Instellingen(toestel.app).gpsIntervalSec = 5
        inloggen()
        val van = server.heard.size
        toestel.gps(52.1, 4.3)
        val start = System.currentTimeMillis()
        wacht("positie gemeld") { heeftGehoord("positie", van) }
        val p = server.heard.drop(van).first { it.type == "positie" }.json
        assertEquals(52.1, p.getDouble("lat"), 1e-9)
        assertEquals(4.3, p.getDouble("lon"), 1e-9)
        assertEquals("52.10000, 4.30000 (gps)", t.gps)

        val tweede = server.heard.size
        // Skips 6 s of loop time, but the second fix follows less than 5 s of real time after the
        // first. It must not be reported, and t.gps keeps the first position.
        MainLoop.skip(6_000)
        toestel.gps(52.2, 4.4)
        MainLoop.realTime(500)
        assertFalse("binnen het interval niet gemeld", heeftGehoord("positie", tweede))
        assertEquals("52.10000, 4.30000 (gps)", t.gps)
        // Waits out the rest of 5.1 s of real time since the first fix, then skips loop time
        // again, so 5 s have passed by either clock before the third fix.
        MainLoop.realTime(5_100 - (System.currentTimeMillis() - start))
        MainLoop.skip(6_000)
        toestel.gps(52.3, 4.5)
        wacht("na het interval weer gemeld") { heeftGehoord("positie", tweede) && t.gps == "52.30000, 4.50000 (gps)" }
    }
}

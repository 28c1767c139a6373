/*
 * Changes channel in four ways: the channel picker on screen, a channel key, and two knob
 * broadcasts. gewisseld checks each change the same way: the new id and name in t, a kanaal
 * message to the server, the id stored in Instellingen, and a spoken announcement.
 */
package nl.ralbelia.protrxptt

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test

/** Baan 4: kanaal wisselen met de kanaalkiezer, de kanaaltoets en de draaiknop; aangekondigd en onthouden. */
class KanaalTest : ToestelTest() {

    /**
     * Takes snapshots of the server messages and log lines before running actie, so only effects
     * that come later count. The target name is read from t.kanalen after the action.
     */
    private fun gewisseld(hoe: String, id: Int, actie: () -> Unit) {
        val van = server.heard.size
        val r = regels.size
        actie()
        val naam = t.kanalen.first { it.id == id }.naam
        wacht("$hoe: op kanaal $naam") { t.kanaalId == id && t.kanaalNaam == naam && gehoordVan("kanaal", van, kanaal = id) }
        assertEquals(id, Instellingen(toestel.app).laatsteKanaalId)
        wacht("$hoe: kanaal $naam gezegd") { regels.drop(r).any { it.startsWith("speech: ") && it.contains("Channel $naam") } }
    }

    @Test fun wisseltViaKiezerToetsEnKnop() {
        inloggen()
        // Picks channel 2 or 3, whichever is not the current one.
        val gekozen = if (t.kanaalId == 3) 2 else 3
        gewisseld("kiezer", gekozen) {
            // The strip shows the current id with two digits, for example "Channel 03" for id 3.
            val strook = "Channel %02d".format(t.kanaalId)
            val naam = t.kanalen.first { it.id == gekozen }.naam
            wacht("kanaalstrook getoond") { toestel.screen.find(strook) != null }
            toestel.screen.tap(strook)
            // Waits until the target name is clickable, which shows the picker is open.
            wacht("kanaalkiezer open") { toestel.screen.find(naam)?.clickable == true }
            toestel.screen.tap(naam)
        }
        // Key 221 must move one channel down, for example from 3 to 2.
        gewisseld("kanaal-omlaagtoets", gekozen - 1) { druk(221) }
        gewisseld("knob.change", 3) { toestel.broadcast(Intent("android.intent.action.knob.change").putExtra("knob", 3)) }
        gewisseld("com.dfl.knob", 1) { toestel.broadcast(Intent("com.dfl.knob").putExtra("frequencyNum", 1)) }
    }
}

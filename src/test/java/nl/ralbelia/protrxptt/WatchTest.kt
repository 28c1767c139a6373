/*
 * Runs one scenario with a watch on a simulated Bluetooth link. After login it waits until the app
 * offers a service, then connects the watch. It checks that "stand" messages reach the watch on
 * connect and on a channel switch, and that ptt messages from the watch reach the server. It also
 * checks that audio messages clear Geluidsroute.watchAdres and then restore it.
 */
package nl.ralbelia.protrxptt

import nl.ralbelia.protrxptt.audio.Geluidsroute
import nl.ralbelia.protrxptt.dienst.PortoDienst
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.device.Watch

/** Baan 14: een gekoppeld horloge krijgt elke toestand, bedient PTT en haalt de audio naar zich toe. */
class WatchTest : ToestelTest() {

    @Test fun horlogeVolgtDeToestandEnBedientPtt() {
        inloggen()
        wacht("de app luistert op Bluetooth") { Watch.services().isNotEmpty() }
        assertTrue(Watch.connect("F0:0D:00:00:00:01"))
        val standen = { Watch.received.map { JSONObject(it) }.filter { it.optString("t") == "stand" } }
        wacht("stand bij verbinden") { standen().any { it.getBoolean("verbonden") && it.getString("kanaal") == "Algemeen" } }
        wacht("horloge uit de route") { Geluidsroute.watchAdres == "F0:0D:00:00:00:01" }
        PortoDienst.start(toestel.app, "nl.ralbelia.protrxptt.KANAAL", 2)
        wacht("kanaalwissel naar het horloge") { standen().any { it.getString("kanaal") == "Ploeg Noord" } }

        // The server's message count here marks where the messages caused by the watch's PTT
        // begin.
        val van = server.heard.size
        Watch.send("""{"t":"ptt","aan":true}""")
        wacht("ptt_aan en zendt") { heeftGehoord("ptt_aan", van) && standen().any { it.getBoolean("zendt") } }
        Watch.send("""{"t":"ptt","aan":false}""")
        wacht("ptt_uit") { heeftGehoord("ptt_uit", van) }

        Watch.send("""{"t":"audio","watch":true}""")
        wacht("audio naar het horloge") { Geluidsroute.watchAdres == null }
        Watch.send("""{"t":"audio","watch":false}""")
        wacht("audio weer weg van het horloge") { Geluidsroute.watchAdres == "F0:0D:00:00:00:01" }
    }
}

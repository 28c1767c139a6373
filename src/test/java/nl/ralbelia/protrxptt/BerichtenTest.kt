/*
 * Drives the app from the test backend's side. Each test logs in, broadcasts JSON messages to the
 * radios, then polls through wacht until spoken phrases, log lines, screen texts or fields of t
 * reflect each message. The private antwoord helper records how many messages the server had heard
 * before it broadcasts, so only replies that come later count. The management test uses a second
 * radio to play a tone into the channel and compares Speaker.stretches before and after to tell
 * whether sound reached the speaker. Each TweedeRadio is removed in a finally block, so a failed
 * assertion does not leave it connected.
 */
package nl.ralbelia.protrxptt

import nl.ralbelia.protrxptt.knoppen.Statuslampjes
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.device.MainLoop
import stubs.device.Speaker
import kotlin.math.abs
import kotlin.math.sin

/** Banen 10 en 11: berichten van de server en beheer op afstand. */
class BerichtenTest : ToestelTest() {

    /** Stuurt [json] naar alle radio's en wacht tot de app iets van het type [antwoord] terugstuurt dat aan [ok] voldoet. */
    private fun antwoord(json: String, antwoord: String, ok: (JSONObject) -> Boolean = { true }): JSONObject {
        // Only messages heard after this index count, so a reply of the same type to an earlier
        // call cannot satisfy this wait.
        val van = server.heard.size
        server.broadcast(json)
        wacht("$antwoord op $json") { server.heard.drop(van).any { it.type == antwoord && ok(it.json) } }
        // Searches the same slice again to return the JSON of the matching reply once wacht has
        // seen one.
        return server.heard.drop(van).first { it.type == antwoord && ok(it.json) }.json
    }

    /** bericht: voorgelezen met afzender, zonder afzender "the control room", met voorlezen false alleen gelogd. */
    @Test fun berichtWordtVoorgelezen() {
        inloggen()
        server.broadcast("""{"t":"bericht","naam":"Piet","tekst":"Kom naar de poort"}""")
        wacht("bericht van Piet") { gezegd("Message from Piet") && gezegd("Kom naar de poort") }
        server.broadcast("""{"t":"bericht","naam":"","tekst":"Pauze"}""")
        wacht("bericht zonder afzender") { gezegd("Message from the control room") && gezegd("Pauze") }
        // Setting voorlezen to false should only log the text. The test first waits for the log
        // line, then lets 300 ms of real time pass so that any speech would have appeared before
        // it asserts that none did.
        server.broadcast("""{"t":"bericht","naam":"Piet","tekst":"Stil bericht","voorlezen":false}""")
        wacht("stil bericht gelogd") { t.logregels.any { "Stil bericht" in it } }
        MainLoop.realTime(300)
        assertFalse(gezegd("Stil bericht"))
    }

    /** prive en tijdelijk: naar het gesprek of de groep en daarna terug, telkens gezegd. */
    @Test fun priveEnTijdelijkGaanHeenEnTerug() {
        inloggen()
        // The regular channel id and name are kept so that the returns from the private call and
        // from the temporary group can be checked against them.
        val id = t.kanaalId
        val naam = t.kanaalNaam
        server.broadcast("""{"t":"prive","kanaal_id":1073741825,"met":2,"naam":"Bravo 2"}""")
        wacht("privégesprek") { t.priveMet == "Bravo 2" && t.kanaalId == 1073741825 && gezegd("Private call with Bravo 2") }
        server.broadcast("""{"t":"prive_stop","kanaal_id":1073741825}""")
        wacht("privégesprek voorbij") { t.priveMet == null && t.kanaalId == id && gezegd("Private call ended") }
        server.broadcast("""{"t":"tijdelijk","kanaal_id":1073741826,"naam":"Actie"}""")
        wacht("tijdelijke groep") { t.kanaalNaam == "Actie" && gezegd("Moved to group Actie") }
        wacht("Actie op het scherm") { "Actie" in toestel.screen.texts() }
        server.broadcast("""{"t":"tijdelijk_stop","kanaal_id":1073741826}""")
        // Ending the temporary group must restore both the id and the name, and announce the
        // original channel by its name.
        wacht("terug") { t.kanaalId == id && t.kanaalNaam == naam && gezegd("Channel $naam") }
    }

    /** kanalen, profiel, netwerk_storing en fout. */
    @Test fun kanalenProfielEnStoringen() {
        inloggen()
        val id = t.kanaalId
        // The new list keeps the current id under the name Hoofd, so the current channel is
        // renamed rather than switched. noodkanaal_id null must leave noodkanaalId null.
        server.broadcast("""{"t":"kanalen","kanalen":[{"id":$id,"naam":"Hoofd"},{"id":5,"naam":"Vijf","gedeeld":true}],"noodkanaal_id":null}""")
        wacht("nieuwe kanalen") { t.kanaalNaam == "Hoofd" && t.kanalen.map { it.naam } == listOf("Hoofd", "Vijf") && t.noodkanaalId == null }
        server.broadcast("""{"t":"profiel","naam":"Alfa Een","radio_id":"NL-1001A"}""")
        wacht("nieuw profiel") { t.naam == "Alfa Een" && t.radioId == "NL-1001A" }
        // The profile name is also stored as weergavenaam in Instellingen, not only held in t.
        assertEquals("Alfa Een", Instellingen(toestel.app).weergavenaam)
        // A storing with empty text is sent before one with text. The last assertion checks that
        // the empty one left no log line ending in "netwerk: ".
        server.broadcast("""{"t":"netwerk_storing","tekst":""}""")
        server.broadcast("""{"t":"netwerk_storing","tekst":"glasvezel"}""")
        wacht("storing gezegd") { gezegd("Network not available") }
        server.broadcast("""{"t":"netwerk_storing","tekst":"glasvezel","herstel":true}""")
        server.broadcast("""{"t":"fout","reden":"onbekend kanaal"}""")
        wacht("herstel en fout gezegd") { gezegd("Network available again") && gezegd("A fault occurred") }
        assertFalse("zonder tekst genegeerd", t.logregels.any { it.endsWith("netwerk: ") })
    }

    /** ping met pong en klok; video_vraag en video_camera afgewezen, met het LIVE-merk. */
    @Test fun pingEnVideoVraagWordenBeantwoord() {
        inloggen()
        // The server time is sent one hour ahead of the local clock, so the app should derive an
        // offset of about 3,600,000 ms.
        val klok = System.currentTimeMillis() + 3_600_000
        assertEquals(12345L, antwoord("""{"t":"ping","ts":12345,"stnu":$klok}""", "pong") { it.optLong("ts") == 12345L }.getLong("ts"))
        // klokOffset is private, so it is read by reflection from the Statuslampjes object.
        val offset = Statuslampjes::class.java.getDeclaredField("klokOffset").apply { isAccessible = true }.getLong(Statuslampjes)
        // Allows 5 s of slack. For example, an offset of 3,602,000 ms differs by 2,000 and passes.
        assertTrue("klokverschil $offset", abs(offset - 3_600_000) < 5_000)

        // The request is answered with video_nee echoing portofoon_id 77, yet videoActief still
        // becomes true and LIVE is shown.
        assertEquals(77, antwoord("""{"t":"video_vraag","aan":true,"portofoon_id":77}""", "video_nee").getInt("portofoon_id"))
        assertTrue(t.videoActief)
        // A camera switch is also answered with video_nee, which echoes the requested camera.
        antwoord("""{"t":"video_camera","camera":"achter"}""", "video_nee") { it.optString("camera") == "achter" }
        wacht("LIVE op het scherm") { "LIVE" in toestel.screen.texts() }
        // aan false ends the video: the reply is video_stop, and both the flag and the LIVE mark
        // must go away.
        antwoord("""{"t":"video_vraag","aan":false,"portofoon_id":77}""", "video_stop")
        wacht("LIVE weg") { !t.videoActief && "LIVE" !in toestel.screen.texts() }
    }

    /** beheer: stun blokkeert zenden, stil dempt, blok en stilgelegd, herstel geeft vrij; steeds gezegd en beantwoord. */
    @Test fun beheerBlokkeertEnGeeftVrij() {
        inloggen()
        val b = TweedeRadio()
        // 160 samples of a sine with a step of 0.39 radians and amplitude 12000, the same packet
        // size that spreekSeconde uses.
        val toon = ShortArray(160) { (sin(it * 0.39) * 12000).toInt().toShort() }
        // Lets radio b join the channel, press PTT, wait for mic_open, send 40 packets 20 ms
        // apart, release and wait 1.2 s. It returns true only when Speaker.stretches grew during
        // that time.
        fun praat(): Boolean {
            val geluid = Speaker.stretches
            b.berichten.clear()
            b.stuur("t" to "kanaal", "kanaal_id" to t.kanaalId)
            b.stuur("t" to "ptt_aan", "kanaal_id" to t.kanaalId)
            b.wachtOp("mic_open")
            repeat(40) { b.spreek(t.kanaalId, toon); MainLoop.realTime(20) }
            b.stuur("t" to "ptt_uit", "kanaal_id" to t.kanaalId)
            MainLoop.realTime(1200)
            return Speaker.stretches > geluid
        }
        // Sends a beheer command whose opdracht_id is "o-" plus the action and waits for the
        // beheer_klaar with that id. When gelukt is expected, it also waits for the spoken phrase
        // and for beheerMelding to start with it. For herstel, beheerMelding must instead be
        // empty.
        fun beheer(actie: String, zin: String, gelukt: Boolean = true) {
            val klaar = antwoord("""{"t":"beheer","actie":"$actie","reden":"test","opdracht_id":"o-$actie"}""", "beheer_klaar") {
                it.optString("opdracht_id") == "o-$actie" }
            assertEquals(actie, gelukt, klaar.getBoolean("gelukt"))
            if (gelukt) wacht("$actie gezegd") { gezegd(zin) && (if (actie == "herstel") t.beheerMelding == "" else t.beheerMelding.startsWith(zin)) }
        }
        try {
            // The order matters: stun blocks transmitting first, stil mutes the sound, and only
            // the final herstel must release both.
            beheer("stun", "Transmit blocked")
            assertTrue(t.geblokkeerd)
            // The snapshot is taken after stun, so any ptt_aan from the held key below would show
            // up after it.
            val van = server.heard.size
            // Holds key 229 for 500 ms of real time while blocked.
            toestel.screen.key(true, 229); MainLoop.realTime(500); toestel.screen.key(false, 229)
            assertFalse("geblokkeerd: geen ptt_aan", heeftGehoord("ptt_aan", van))
            beheer("stil", "Sound muted")
            assertFalse("gedempt: geen geluid", praat())
            beheer("blok", "Device blocked")
            beheer("stilgelegd", "Device suspended")
            beheer("herstel", "Device released")
            assertFalse(t.geblokkeerd)
            assertTrue("vrij: weer geluid", praat())
            toestel.screen.key(true, 229)
            // Reuses the index taken while blocked. This time a ptt_aan must arrive.
            wacht("vrij: weer zenden") { heeftGehoord("ptt_aan", van) }
            toestel.screen.key(false, 229)
            // An unknown action must be answered with gelukt false, so no phrase is awaited.
            beheer("ontplof", "", gelukt = false)
        } finally { b.weg() }
    }
}

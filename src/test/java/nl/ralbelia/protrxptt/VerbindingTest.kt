/*
 * Tests the connection layer in two ways. Full app paths run against the backend: connecting and
 * showing state, refusal, device data in the sign-in, a network change, and the notification.
 * Verbinding is also tested directly against a MockWebServer, and UdpTransport against a local
 * socket. Verbinding first sends aanmelden on a gatekeeper path, receives ga_naar with a shard URL
 * and ticket, then sends hallo on the shard; the mock servers play both roles. Retry timings are
 * measured in main-loop time, so zonderKlok waits in real time and runs only the tasks already
 * due.
 */
package nl.ralbelia.protrxptt

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager
import android.os.Build
import android.os.SystemClock
import nl.ralbelia.protrxptt.dienst.PortoDienst
import nl.ralbelia.protrxptt.net.Lid
import nl.ralbelia.protrxptt.net.Netwerk
import nl.ralbelia.protrxptt.net.UdpTransport
import nl.ralbelia.protrxptt.net.Verbinding
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.device.MainLoop
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** Banen 3, 21, 22 en 24, en de regels van Verbinding en UdpTransport. */
class VerbindingTest : ToestelTest() {

    /** Wacht in echte tijd zonder de klok van de hoofdlus te verzetten: geplande pogingen blijven liggen. */
    private fun zonderKlok(wat: String, ms: Long = 10_000, tot: () -> Boolean) {
        // Each round runs the tasks that are already due and sleeps 5 ms. The final check fails
        // with wat if the condition still does not hold when time runs out.
        val eind = System.currentTimeMillis() + ms
        while (!tot() && System.currentTimeMillis() < eind) { MainLoop.runDue(); Thread.sleep(5) }
        assertTrue(wat, tot())
    }

    /** Een WebSocket van de nep-server die het sluiten beantwoordt. */
    private open class Sok : WebSocketListener() {
        /**
         * The socket answers the client's close, so the close handshake completes and the client
         * sees the socket closed.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    }

    /** Baan 3: status, kanaal, leden, balkjes en batterij; "Connected"; vanzelf herstel na een val. */
    @Test fun verbindtToontDeRadioEnHerstelt() {
        // This is a sticky battery broadcast with level 40 out of scale 50, which the screen must
        // show as 80%.
        toestel.app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50))
        inloggen()
        val b = TweedeRadio()
        try {
            // Joining the same channel puts the second radio in the first radio's member list.
            b.stuur("t" to "kanaal", "kanaal_id" to t.kanaalId)
            wacht("tweede radio in de leden") { t.leden.any { it.radioId == "NL-1002" && it.online } }
            MainLoop.idle(50)
            val scherm = toestel.screen.texts()
            for (s in listOf("Connected", t.kanaalNaam, "Alfa 1", "NL-1001", "Bravo 2", "SRV", "SIM", "80%"))
                assertTrue("$s op het scherm: $scherm", s in scherm)
            assertTrue(t.latencyMs >= 0)
            assertTrue(gezegd("Connected"))
            // The server drops the link with code 1000. The app must show Offline, then reconnect
            // without help and say "Connection restored".
            server.disconnect("NL-1001", 1000, "weg")
            wacht("offline na de val") { !t.verbonden }
            MainLoop.idle(50)
            assertTrue("Offline" in toestel.screen.texts())
            wacht("vanzelf hersteld") { t.verbonden && gezegd("Connection restored") }
        } finally { b.weg() }
    }

    /** Baan 3: een weigering van de poortwachter wordt gezegd en stopt dienst en pogingen. */
    @Test fun weigeringWordtGezegdEnStoptDePogingen() {
        // The token is expired, so the gatekeeper refuses it. The refusal is spoken and the
        // service stops.
        Instellingen(toestel.app).apply { token = "verlopen"; poortwachterUrl = "wss://auth.radio-net.example/poortwachter" }
        val van = server.heard.size
        PortoDienst.start(toestel.app)
        wacht("weigering gezegd") { gezegd("Login refused") }
        wacht("dienst gestopt") { !PortoDienst.draait }
        MainLoop.skip(35_000)
        MainLoop.realTime(500)
        // Only messages after van are counted. Exactly one aanmelden carrying this token after 35
        // s of loop time shows that no retry was made.
        assertEquals(1, server.heard.drop(van).count { it.type == "aanmelden" && it.json.optString("token") == "verlopen" })
    }

    /** Baan 21: de aanmelding draagt vingerafdruk, toestelgegevens en land. */
    @Test fun aanmeldenDraagtToestelgegevens() {
        val van = server.heard.size
        inloggen()
        val a = server.heard.drop(van).first { it.type == "aanmelden" }.json
        assertEquals(Instellingen(toestel.app).apparaatId, a.getString("vingerafdruk"))
        val apparaat = a.getJSONObject("apparaat")
        assertEquals(Build.MODEL, apparaat.getString("model"))
        assertTrue(apparaat.getString("android").contains("API ${Build.VERSION.SDK_INT}"))
        assertEquals("1.0.0.171", apparaat.getString("app_versie"))
        assertEquals(Locale.getDefault().country, a.getString("land"))
    }

    /** Baan 22: een nieuw netwerk na een val probeert meteen (300 ms) en staat in de diagnose. */
    @Test fun nieuwNetwerkProbeertMeteenEnStaatInDeDiagnose() {
        inloggen()
        val van = server.heard.size
        server.disconnect("NL-1001", 1000, "weg")
        zonderKlok("verbinding weg") { !t.verbonden }
        // After the drop, a new network must trigger a sign-in within 350 ms of loop time. The
        // Settings screen must then list the change in its diagnostics.
        toestel.network("wifi")
        zonderKlok("netwerk gezien") { Netwerk.huidig == "wifi" }
        MainLoop.idle(350)
        zonderKlok("poortwachter binnen 350 ms opnieuw") { heeftGehoord("aanmelden", van) }
        wacht("weer verbonden") { t.verbonden }
        toestel.screen.tap("Settings")
        val tekst = toestel.screen.texts()
        assertTrue(tekst.any { it.contains("nieuw netwerk: wifi") } && "netwerkwissels:" in tekst)
    }

    /** Baan 24: de voorgrondmelding staat op het kanaal van App en toont kanaal en toestand. */
    @Test fun meldingToontDeToestand() {
        inloggen()
        val nm = toestel.app.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(App.KANAAL_MELDING))
        // The foreground notification is expected under id 1.
        val m = shadowOf(nm).getNotification(1)
        assertEquals(App.KANAAL_MELDING, m.channelId)
        assertEquals(t.kanaalNaam, m.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Connected", m.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    /** Verbinding: ledenlijsten onder drie sleutels, lidvelden onder andere namen, positie genest of bovenaan. */
    @Test fun ledenOnderAndereSleutels() {
        inloggen()
        val k = t.kanaalId
        // The member list arrives under the key "members", with the fields id, name, radioId and
        // kanaalId, and a position nested under pos as latitude and lng. The role defaults to
        // portofoon.
        server.sendTo("NL-1001", """{"t":"aanwezig","members":[{"id":5,"name":"Eva","radioId":"X-5","kanaalId":$k,"pos":{"latitude":52.5,"lng":4.5}}]}""")
        wacht("members") { t.leden.singleOrNull()?.naam == "Eva" }
        assertEquals(Lid(5, "portofoon", "Eva", "X-5", k, true, 52.5, 4.5), t.leden.single())
        // The list under "aanwezig" replaces the earlier one. Fred's fields use other names, he is
        // offline, and his position sits under gps as la and lo. Gijs has an empty type, which
        // becomes portofoon. His top-level lat and lon win over the nested positie, and extern is
        // true.
        server.sendTo("NL-1001", """{"t":"aanwezig","aanwezig":[
            {"id":6,"rol":"meldkamer","weergavenaam":"Fred","radio":"X-6","channel_id":$k,"online":false,"gps":{"la":1.5,"lo":2.5}},
            {"id":7,"type":"","naam":"Gijs","radio_id":"X-7","kanaal":$k,"lat":3,"lon":4,"positie":{"lat":9,"lon":9},"extern":true}]}""")
        wacht("aanwezig") { t.leden.size == 2 }
        assertEquals(listOf(Lid(6, "meldkamer", "Fred", "X-6", k, false, 1.5, 2.5), Lid(7, "portofoon", "Gijs", "X-7", k, true, 3.0, 4.0, true)), t.leden)
        // The aanwezig_d change moves Fred to another channel, so he is removed from the list.
        server.sendTo("NL-1001", """{"t":"aanwezig_d","lid":{"id":6,"naam":"Fred","radio_id":"X-6","kanaal_id":${k + 1}}}""")
        wacht("lid naar een ander kanaal valt weg") { t.leden.map { it.id } == listOf(7) }
    }

    /** Verbinding: 4001 en 4002 laten de sessie vallen, 4003 houdt haar. */
    @Test fun sessieVervaltBij4001En4002() {
        inloggen()
        // The helper drops the link with the given code, waits for a new hallo and for the
        // connection, and returns the JSON of that hallo.
        fun naVal(code: Int): JSONObject {
            val van = server.heard.size
            server.disconnect("NL-1001", code, "test")
            wacht("hallo na $code") { heeftGehoord("hallo", van) && t.verbonden }
            return server.heard.drop(van).first { it.type == "hallo" }.json
        }
        val sessie = Instellingen(toestel.app).sessie
        assertTrue(!sessie.isNullOrEmpty())
        // The codes run in order 4003, 4001, 4003, 4002. After 4003 the same session is sent
        // again. After 4001 hallo has no sessie. The next 4003 carries a sessie again. After 4002
        // there is none.
        assertEquals(sessie, naVal(4003).optString("sessie"))
        assertFalse(naVal(4001).has("sessie"))
        assertTrue(naVal(4003).has("sessie"))
        assertFalse(naVal(4002).has("sessie"))
    }

    /** Een Luisteraar die elke aanroep als "naam[argumenten]" in [gehoord] schrijft. */
    private fun luisteraar(gehoord: MutableList<String>) = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader,
        arrayOf(Verbinding.Luisteraar::class.java)) { _, m, a -> gehoord.add(m.name + (a?.toList() ?: "")); null } as Verbinding.Luisteraar

    /** Verbinding: oplopend wachten na mislukte pogingen; 90 s stilte verbreekt en herverbindt; volgnummer loopt rond. */
    @Test fun wachtOplopendEnHerverbindtNaStilte() {
        val gehoord = CopyOnWriteArrayList<String>()
        val luisteraar = luisteraar(gehoord)
        // Each attempt is counted once by its status[Connecting] call.
        fun pogingen() = gehoord.count { it == "status[Connecting]" }
        val volgnrs = CopyOnWriteArrayList<Int>()
        // While this is true, the gatekeeper path answers 503, so each attempt fails.
        val weiger = java.util.concurrent.atomic.AtomicBoolean(true)
        val mws = MockWebServer()
        mws.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/poort") {
                    if (weiger.get()) MockResponse().setResponseCode(503) else MockResponse().withWebSocketUpgrade(object : Sok() {
                        override fun onMessage(webSocket: WebSocket, text: String) {
                            webSocket.send("""{"t":"ga_naar","url":"ws://${mws.hostName}:${mws.port}/shard","ticket":"k"}""")
                        }
                    })
                } else MockResponse().withWebSocketUpgrade(object : Sok() {
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        if ("hallo" in text) webSocket.send("""{"t":"hallo","sessie":"s1","kanaal_id":1}""")
                    }
                    // Bytes 6 and 7 are read big-endian as the sequence number, the same positions
                    // Protocol.audioPak uses.
                    override fun onMessage(webSocket: WebSocket, bytes: ByteString) { volgnrs.add(((bytes[6].toInt() and 0xFF) shl 8) or (bytes[7].toInt() and 0xFF)) }
                })
        }
        mws.start()
        val v = Verbinding(luisteraar)
        // poging first idles for naMs minus 10 and checks that attempt n has not started. It then
        // steps 10 ms at a time and requires the attempt to start at exactly naMs. Finally it
        // waits in real time until the attempt has failed or the gatekeeper accepts.
        fun poging(n: Int, naMs: Long) {
            Verbinding.laatsteOntkoppel = ""
            val t0 = SystemClock.uptimeMillis()
            MainLoop.idle(naMs - 10)
            assertEquals("nog geen poging $n", n - 1, pogingen())
            while (pogingen() < n && SystemClock.uptimeMillis() - t0 < naMs + 100) MainLoop.idle(10)
            assertEquals("poging $n na $naMs ms", naMs, SystemClock.uptimeMillis() - t0)
            zonderKlok("poging $n afgehandeld") { !weiger.get() || Verbinding.laatsteOntkoppel.isNotEmpty() }
            Thread.sleep(50)
        }
        try {
            v.start("ws://${mws.hostName}:${mws.port}/poort", "tok", null, 0)
            zonderKlok("eerste poging mislukt") { pogingen() == 1 && Verbinding.laatsteOntkoppel.isNotEmpty() }
            Thread.sleep(50)
            // The delays between attempts grow: 500, 1500, then 3000 ms.
            poging(2, 500)
            poging(3, 1500)
            weiger.set(false)
            poging(4, 3000)
            zonderKlok("op de shard") { v.isVerbonden && gehoord.any { it.startsWith("verbonden") } }
            // After 65536 packets the last two sequence numbers are 65535 and 0, which shows the
            // 16-bit wrap.
            repeat(65536) { v.audio(3, 1, ByteArray(2), 2) }
            zonderKlok("audio op de shard") { volgnrs.size == 65536 }
            assertEquals(listOf(65535, 0), volgnrs.takeLast(2))
            // After 5.1 s there is still no silence disconnect. laatsteOntvangst is then set 91 s
            // into the past, and within 5 s of loop time verbroken[silence] must be reported.
            // After 600 ms more a fifth attempt must follow.
            MainLoop.idle(5_100)
            assertFalse(gehoord.any { it == "verbroken[silence]" })
            Verbinding::class.java.getDeclaredField("laatsteOntvangst").apply { isAccessible = true }.setLong(v, System.currentTimeMillis() - 91_000)
            MainLoop.idle(5_000)
            assertTrue("$gehoord", gehoord.any { it == "verbroken[silence]" })
            MainLoop.idle(600)
            zonderKlok("na de stilte opnieuw aangemeld") { pogingen() == 5 }
        } finally { v.stop(); runCatching { mws.shutdown() } }
    }

    /** Verbinding: een nieuw netwerk tijdens het aanmelden sluit de lopende poging, zodat er één shardverbinding komt. */
    @Test fun netwerkWisselSluitDeLopendePoging() {
        // poorten holds every gatekeeper socket that has received text, and hallos counts the
        // hallo messages that reach the shard.
        val poorten = CopyOnWriteArrayList<WebSocket>()
        val hallos = AtomicInteger()
        val mws = MockWebServer()
        mws.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().withWebSocketUpgrade(
                if (request.path == "/poort") object : Sok() {
                    override fun onMessage(webSocket: WebSocket, text: String) { poorten.add(webSocket) }
                } else object : Sok() {
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        if ("hallo" in text) { hallos.incrementAndGet(); webSocket.send("""{"t":"hallo","sessie":"s1","kanaal_id":1}""") }
                    }
                })
        }
        mws.start()
        val v = Verbinding(luisteraar(CopyOnWriteArrayList()))
        try {
            v.start("ws://${mws.hostName}:${mws.port}/poort", "tok", null, 0)
            zonderKlok("eerste aanmelding") { poorten.size == 1 }
            // netwerkWissel is called while the first sign-in is still waiting, and a second
            // sign-in follows within 350 ms. Both gatekeeper sockets then send ga_naar, but only
            // one hallo may reach the shard, because the first attempt has been closed.
            v.netwerkWissel()
            MainLoop.idle(350)
            zonderKlok("tweede aanmelding") { poorten.size == 2 }
            for (p in poorten) p.send("""{"t":"ga_naar","url":"ws://${mws.hostName}:${mws.port}/shard","ticket":"k"}""")
            zonderKlok("op de shard") { v.isVerbonden }
            // The 500 ms pause gives a late hallo from the first attempt time to arrive and be
            // counted.
            Thread.sleep(500)
            assertEquals("één hallo", 1, hallos.get())
        } finally { v.stop(); runCatching { mws.shutdown() } }
    }

    /** UdpTransport: pakketten zonder de juiste sleutel tellen niet; alleen de sleutel telt als ontvangst zonder audio. */
    @Test fun udpNeemtAlleenPakkettenMetDeSleutel() {
        DatagramSocket(0, InetAddress.getByName("localhost")).use { s ->
            s.soTimeout = 5000
            val ontvangen = AtomicInteger()
            val audio = CopyOnWriteArrayList<ByteArray>()
            // The first callback receives audio payloads, and the second counts packets that carry
            // the key.
            val u = UdpTransport("localhost", s.localPort, "0102030405060708", { audio.add(it) }, { ontvangen.incrementAndGet() })
            u.start()
            try {
                // The transport first sends the bare key bytes, which also tells this socket the
                // transport's address to reply to.
                val p = DatagramPacket(ByteArray(64), 64).also { s.receive(it) }
                val sleutel = UdpTransport.hexNaarBytes("0102030405060708")
                assertArrayEquals(sleutel, p.data.copyOf(p.length))
                // Three packets are sent: one with a different 8-byte prefix, the key alone, and
                // the key followed by 7 and 8. Only the last two count as received. Only the last
                // produces audio, with the key removed.
                for (b in listOf(ByteArray(8) + byteArrayOf(1, 2), sleutel, sleutel + byteArrayOf(7, 8)))
                    s.send(DatagramPacket(b, b.size, p.socketAddress))
                zonderKlok("audio ontvangen") { audio.isNotEmpty() }
                assertEquals(2, ontvangen.get())
                assertArrayEquals(byteArrayOf(7, 8), audio.single())
            } finally { u.stop() }
        }
    }
}

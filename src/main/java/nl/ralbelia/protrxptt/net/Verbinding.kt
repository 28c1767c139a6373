/*
 * Manages a two-step WebSocket connection: it signs in at a gatekeeper URL, follows that server's
 * `ga_naar` reply to a shard URL with a ticket, and then turns the shard's JSON messages and
 * binary audio into calls on a Luisteraar. The session string from the shard's `hallo` is kept
 * across reconnects and sent again with every sign-in and hallo, until the shard closes with code
 * 4001 or 4002. Failures, closes and 90 seconds of silence all end in opnieuw, which drops the
 * socket and UDP track and reschedules the gatekeeper step on the main-thread Handler with growing
 * delays. Outgoing messages are only sent once opShard is true, and audio uses a UDP track offered
 * in the hallo when one exists. start must come first, and stop ends the whole cycle.
 */
package nl.ralbelia.protrxptt.net

import android.os.Handler
import android.os.Looper
import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import nl.ralbelia.protrxptt.BuildConfig

/**
 * Spreekt met de server: eerst de poortwachter, daarna de shard.
 * Houdt zelf de sessie bij tussen herverbindingen.
 */
class Verbinding(private val luisteraar: Luisteraar) {

    /**
     * Receives every decoded event; the calls come from inside the OkHttp listener methods, and an
     * exception thrown by a shard or gatekeeper handler is caught and logged by veilig instead of
     * closing the socket.
     */
    interface Luisteraar {
        fun status(tekst: String)
        /** Verbonden op de shard. [beveiligd] = de shard draait op wss://. */
        fun verbonden(hervat: Boolean, naam: String, radioId: String, kanaalId: Int, kanalen: List<Kanaal>, noodkanaalId: Int?, codec: Int, beveiligd: Boolean, kaart: Boolean)
        fun verbroken(reden: String)
        fun geweigerd(reden: String)
        fun fout(reden: String)
        fun micOpen(aan: Boolean, kanaalId: Int)
        fun beurt(kanaalId: Int, van: Int, naam: String, radioId: String, bezet: Boolean)
        /** Volledige lijst uit `aanwezig`, of één wijziging uit `aanwezig_d`. */
        fun leden(volledig: List<Lid>?, wijziging: Lid?)
        fun prive(kanaalId: Int, met: Int, naam: String)
        fun priveStop(kanaalId: Int)
        fun tijdelijk(kanaalId: Int, naam: String)
        fun tijdelijkStop(kanaalId: Int)
        fun noodAttentie(naam: String, radioId: String)
        fun noodgesprek(kanaalId: Int, naam: String, noodId: Int)
        fun noodgesprekStop(kanaalId: Int)
        fun beurtGeweigerd(kanaalId: Int, door: String)
        fun bericht(van: String, tekst: String, foto: Boolean, voorlezen: Boolean)
        fun profielBijgewerkt(naam: String, radioId: String)
        fun kanalenBijgewerkt(kanalen: List<Kanaal>, noodkanaalId: Int?)
        fun videoVraag(aan: Boolean, portofoonId: Int)
        fun videoCamera(welke: String?)
        @Throws(JSONException::class)
        fun beheer(actie: String, reden: String, opdrachtId: String)
        fun latency(ms: Int)
        fun serverKlok(offsetMs: Long)
        fun netwerkStoring(tekst: String, herstel: Boolean)
        fun audio(kop: Protocol.AudioKop, data: ByteArray)
    }

    /**
     * Gates every reconnect path: start sets it, while stop and a `geweigerd` reply clear it,
     * after which opnieuw and the scheduled retries do nothing.
     */
    @Volatile var actief = false          // gebruiker heeft ingelogd
        private set
    /**
     * Taken from `eigen_id` in the shard's hallo; it keeps its earlier value when that key is
     * absent.
     */
    @Volatile var eigenId = 0
        private set
    /**
     * Audio sequence counter, wrapped to 16 bits in audio, so the packet after 65535 gets 0.
     */
    private var volgnr = 0

    /** Kanaal dat bij de hallo wordt gevraagd. */
    @Volatile var gewenstKanaal = 0
    /**
     * These three are read when the gatekeeper socket opens and are only sent when non-blank;
     * apparaatInfo must hold JSON object text to be included.
     */
    @Volatile var land: String? = null
    @Volatile var vingerafdruk: String? = null
    @Volatile var apparaatInfo: String? = null

    /**
     * A read timeout of 0 turns off OkHttp's idle timeout, and ping interval 0 turns off its
     * pings, so liveness is judged only by meetping and stiltewacht.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(0, TimeUnit.SECONDS) // WE houden de verbinding warm, niet OkHttp
        .build()

    /**
     * The current socket; listeners compare against it so that events from a replaced socket never
     * trigger a reconnect.
     */
    @Volatile private var ws: WebSocket? = null
    @Volatile private var udp: UdpTransport? = null
    /**
     * Refreshed by every shard text frame, binary frame and UDP receive; stiltewacht measures
     * silence from it.
     */
    @Volatile private var laatsteOntvangst = 0L
    /**
     * True only from a shard hallo until the next opnieuw or gatekeeper attempt; every sending
     * method checks it.
     */
    @Volatile private var opShard = false   // zijn we voorbij de poortwachter?
    /**
     * Set just before the hallo is sent, so the reply time gives the first latency and the
     * clock-offset estimate.
     */
    private var halloVerstuurd = 0L
    /**
     * All timers run on the main looper; stop clears every one of them at once.
     */
    private val hoofd = Handler(Looper.getMainLooper())

    private var poortwachterUrl = ""

    /**
     * Index into the backoff table in opnieuw; reset to 0 by start, netwerkWissel and a successful
     * hallo.
     */
    private var poging = 0
    private var token = ""
    /**
     * Sent with both `aanmelden` and `hallo`; replaced by the hallo's `sessie` and cleared on
     * close codes 4001 and 4002.
     */
    @Volatile var sessie: String? = null
    /**
     * Keeps at most one pending reconnect runnable; the runnable clears it before it connects.
     */
    @Volatile private var herverbindGepland = false

    /** Nieuw netwerk: zitten we nog niet op de shard, dan meteen opnieuw de poortwachter proberen. */
    fun netwerkWissel() {
        // Only acts while still short of the shard, so a live shard connection is left alone;
        // resetting poging means a later failure starts its backoff at 500 ms.
        if (actief && !opShard) {
            // Een geplande poging (backoff) wijkt voor deze; buiten de shard staat er verder niets op de Handler.
            hoofd.removeCallbacksAndMessages(null)
            herverbindGepland = true
            poging = 0
            hoofd.postDelayed({
                herverbindGepland = false
                if (actief) verbindPoortwachter()
            }, 300)
        }
    }

    /**
     * sessie may be null for a fresh sign-in; kanaalId 0 or less means no channel is requested in
     * the hallo.
     */
    fun start(poortwachter: String, token: String, sessie: String?, kanaalId: Int) {
        this.poortwachterUrl = poortwachter
        this.token = token
        this.sessie = sessie
        this.gewenstKanaal = kanaalId
        actief = true
        poging = 0
        herverbindGepland = false
        verbindPoortwachter()
    }

    /**
     * actief is cleared first so opnieuw returns early, and ws is nulled so the later onClosed of
     * this socket fails the identity check and does not reconnect. The UDP track goes too, and
     * nothing counts as on the shard any more.
     */
    fun stop() {
        actief = false
        hoofd.removeCallbacksAndMessages(null)
        ws?.close(1000, "logout")
        ws = null
        opShard = false
        udp?.stop(); udp = null
    }

    // ── poortwachter ──────────────────────────────────────────────────────

    private fun verbindPoortwachter() {
        if (!actief) return
        // Reset here so stuur refuses to send until a new shard hallo arrives.
        opShard = false
        luisteraar.status("Connecting")
        val request = Request.Builder().url(poortwachterUrl).build()
        // Onder de vergrendeling van isHuidig: een snelle fout mag niet vóór deze toewijzing vallen.
        // A socket still short of the shard (netwerkWissel) is cancelled, so it cannot reach the
        // shard beside the new one; its failure then fails the identity check.
        synchronized(this) { ws?.cancel(); ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val json = JSONObject()
                    .put("t", "aanmelden")
                    .put("token", token)
                    .put("soort", "portofoon")
                    .put("app_versie", BuildConfig.VERSION_NAME)
                    .put("platform", "android")
                // The held session, if any, goes with the sign-in as well as with the shard hallo.
                sessie?.let { json.put("sessie", it) }
                land?.takeIf { it.isNotBlank() }?.let { json.put("land", it) }
                vingerafdruk?.takeIf { it.isNotBlank() }?.let { json.put("vingerafdruk", it) }
                // Ongeldige apparaat-JSON wordt stil overgeslagen.
                apparaatInfo?.takeIf { it.isNotBlank() }?.let {
                    // If apparaatInfo is not a parseable JSON object the JSONObject constructor
                    // throws and the `apparaat` key is simply left out.
                    runCatching { json.put("apparaat", JSONObject(it)) }
                }
                webSocket.send(json.toString())
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                veilig("poortwachter") {
                    val json = JSONObject(text)
                    when (json.optString("t")) {
                        "ga_naar" -> {
                            // The gatekeeper listener has no onClosed, so this deliberate close
                            // never reaches opnieuw; a missing url or ticket throws inside veilig
                            // and is only logged.
                            webSocket.close(1000, "ga_naar")
                            verbindShard(json.getString("url"), json.getString("ticket"))
                        }
                        "geweigerd" -> {
                            // Clearing actief here stops any later failure of this socket from
                            // scheduling a retry.
                            actief = false
                            luisteraar.geweigerd(json.optString("reden", "refused"))
                        }
                    }
                }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Only a failure of the socket that is still current leads to a reconnect.
                if (isHuidig(webSocket)) opnieuw("gatekeeper: ${t.message}")
            }
        }) }
    }

    /** Is [w] de huidige socket? Wacht op een lopende toewijzing in verbindPoortwachter/verbindShard. */
    private fun isHuidig(w: WebSocket) = synchronized(this) { ws === w }

    // ── shard ─────────────────────────────────────────────────────────────

    private fun verbindShard(url: String, ticket: String) {
        if (!actief) return
        val request = Request.Builder().url(url).build()
        synchronized(this) { ws = client.newWebSocket(request, object : WebSocketListener() {

            override fun onOpen(webSocket: WebSocket, response: Response) {
                halloVerstuurd = System.currentTimeMillis()
                val json = JSONObject()
                    .put("t", "hallo")
                    .put("ticket", ticket)
                    .put("app_versie", BuildConfig.VERSION_NAME)
                    .put("platform", "android")
                sessie?.let { json.put("sessie", it) }
                // A channel is only requested when positive; otherwise the field is omitted.
                if (gewenstKanaal > 0) {
                    json.put("kanaal_id", gewenstKanaal)
                }
                webSocket.send(json.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                veilig("shard") {
                    // Any text frame counts as a sign of life for stiltewacht, whatever its type.
                    laatsteOntvangst = System.currentTimeMillis()
                    val json = JSONObject(text)
                    when (json.optString("t")) {
                        "hallo" -> {
                            // Reaching the shard resets the backoff, so the next drop retries
                            // after 500 ms.
                            opShard = true
                            poging = 0
                            herverbindGepland = false
                            // Keeps the held session when the reply has none, or an empty string
                            // when none was held.
                            sessie = json.optString("sessie", sessie ?: "")
                            val kanalen = mutableListOf<Kanaal>()
                            val lijst = json.optJSONArray("kanalen") ?: JSONArray()
                            for (i in 0 until lijst.length()) {
                                val k = lijst.getJSONObject(i)
                                // `id` and `naam` are required, and a channel lacking either
                                // throws and abandons the whole hallo via veilig; `gedeeld`
                                // defaults to false.
                                kanalen.add(Kanaal(k.getInt("id"), k.getString("naam"), k.optBoolean("gedeeld")))
                            }
                            // The server may assign another channel; that value, not the requested
                            // one, is reported to verbonden.
                            gewenstKanaal = json.optInt("kanaal_id", gewenstKanaal)
                            eigenId = json.optInt("eigen_id", eigenId)
                            // Oud UDP-spoor opruimen. Zonder aanbod gaat alles
                            // over het WebSocket-spoor.
                            udp?.stop()
                            val poort = json.optInt("udp_poort", 0)
                            val sleutel = json.optString("udp_sleutel", "")
                            // UDP is used only with a port in 1..65535 and a 16-character key; for
                            // example port 0 or a 15-character key leaves all traffic on the
                            // WebSocket.
                            if (poort in 1..65535 && sleutel.length == 16) {
                                val hostNaam = runCatching { URI(url).host }.getOrNull()
                                val host = hostNaam ?: url.substringAfter("://").substringBefore(":").substringBefore("/")
                                // Incoming UDP packets with a valid audio header go to
                                // luisteraar.audio, and the second callback refreshes
                                // laatsteOntvangst so UDP traffic also counts against silence.
                                udp = UdpTransport(host, poort, sleutel,
                                    { pakket -> Protocol.audioKop(pakket)?.let { luisteraar.audio(it, pakket) } },
                                    { laatsteOntvangst = System.currentTimeMillis() }).also { it.start() }
                                udpDiag = "UDP $host:$poort"
                            } else {
                                udp = null
                                udpDiag = "UDP: niet aangeboden"
                            }
                            // Removing before posting keeps a repeated hallo from doubling the
                            // timers; the first silence check comes after 5 s and the first ping
                            // after 2 s.
                            hoofd.removeCallbacks(stiltewacht)
                            hoofd.postDelayed(stiltewacht, 5_000)
                            hoofd.removeCallbacks(meetping)
                            hoofd.postDelayed(meetping, 2_000)
                            // The hallo round trip serves as the first latency value.
                            luisteraar.latency((System.currentTimeMillis() - halloVerstuurd).toInt())
                            if (json.has("stnu")) {
                                // Servertijd plus de halve reistijd van de hallo.
                                val reis = (System.currentTimeMillis() - halloVerstuurd) / 2
                                // Offset is server time plus half the round trip minus local time;
                                // a hallo sent at 1000 and answered at 1200 with stnu 5000 gives
                                // reis 100 and offset 5000+100-1200 = 3900.
                                luisteraar.serverKlok(json.optLong("stnu") + reis - System.currentTimeMillis())
                            }
                            luisteraar.verbonden(
                                json.optBoolean("hervat"), json.optString("naam"),
                                json.optString("radio_id"), gewenstKanaal, kanalen,
                                if (json.isNull("noodkanaal_id")) null else json.optInt("noodkanaal_id"),
                                json.optInt("codec", 0), url.startsWith("wss://"),
                                json.optBoolean("kaart", true),
                            )
                        }
                        "geweigerd" -> {
                            // As at the gatekeeper, clearing actief makes the following close end
                            // the cycle instead of retrying.
                            actief = false
                            luisteraar.geweigerd(json.optString("reden", "refused"))
                        }
                        "tijdelijk" -> luisteraar.tijdelijk(json.optInt("kanaal_id"), json.optString("naam"))
                        "tijdelijk_stop" -> luisteraar.tijdelijkStop(json.optInt("kanaal_id"))
                        "noodgesprek" -> luisteraar.noodgesprek(json.optInt("kanaal_id"), json.optString("naam"), json.optInt("nood_id"))
                        "noodgesprek_stop" -> luisteraar.noodgesprekStop(json.optInt("kanaal_id"))
                        "beurt_nee" -> luisteraar.beurtGeweigerd(json.optInt("kanaal_id"), json.optString("door"))
                        "bericht" -> {
                            // Eerste sleutel met een niet-lege waarde.
                            fun eerste(vararg sleutels: String): String {
                                // Returns the first listed key with a non-empty string, so
                                // {"tekst":"","bericht":"hoi"} yields "hoi".
                                for (sleutel in sleutels) if (json.has(sleutel)) {
                                    val v = json.optString(sleutel)
                                    if (v.isNotEmpty()) return v
                                }
                                return ""
                            }
                            val tekst = eerste("tekst", "bericht", "text", "boodschap", "message")
                            val van = eerste("naam", "van", "van_naam", "weergavenaam", "afzender")
                            // `type` is used when `soort` is empty, and only the value "foto"
                            // marks a photo.
                            val soort = json.optString("soort").ifEmpty { json.optString("type") }
                            // `voorlezen` takes precedence over `spreek`, and reading aloud is on
                            // when neither key is present.
                            val spreek = if (json.has("voorlezen")) json.optBoolean("voorlezen", true)
                                else if (json.has("spreek")) json.optBoolean("spreek", true)
                                else true
                            luisteraar.bericht(van, tekst, soort == "foto", spreek)
                        }
                        "profiel" -> luisteraar.profielBijgewerkt(json.optString("naam"), json.optString("radio_id"))
                        "beheer" -> luisteraar.beheer(json.optString("actie"), json.optString("reden"), json.optString("opdracht_id"))
                        "nood_attentie" -> luisteraar.noodAttentie(json.optString("naam"), json.optString("radio_id"))
                        "kanalen" -> {
                            // Same channel parsing as in the hallo, with the same required keys.
                            val kanalen = mutableListOf<Kanaal>()
                            val lijst = json.optJSONArray("kanalen") ?: JSONArray()
                            for (i in 0 until lijst.length()) {
                                val k = lijst.getJSONObject(i)
                                kanalen.add(Kanaal(k.getInt("id"), k.getString("naam"), k.optBoolean("gedeeld")))
                            }
                            luisteraar.kanalenBijgewerkt(kanalen, if (json.isNull("noodkanaal_id")) null else json.optInt("noodkanaal_id"))
                        }
                        "video_vraag" -> luisteraar.videoVraag(json.optBoolean("aan", true), json.optInt("portofoon_id", 0))
                        "video_camera" -> {
                            val cam = json.optString("camera")
                            // An empty camera string is passed on as null.
                            luisteraar.videoCamera(cam.ifEmpty { null })
                        }
                        "pong" -> {
                            if (json.has("ts")) {
                                // The `ts` here is the local time meetping sent, so the difference
                                // is a full round trip, clamped at 0.
                                luisteraar.latency((System.currentTimeMillis() - json.optLong("ts")).toInt().coerceAtLeast(0))
                            }
                        }
                        "fout" -> luisteraar.fout(json.optString("reden"))
                        "ping" -> {
                            if (json.has("stnu")) {
                                // Unlike the hallo, no half-trip correction is added to this
                                // offset.
                                luisteraar.serverKlok(json.optLong("stnu") - System.currentTimeMillis())
                            }
                            // Antwoord met een pong; een meegegeven ts gaat terug.
                            val pong = JSONObject().put("t", "pong")
                            // The server's own timestamp is echoed unchanged so it can measure the
                            // round trip itself.
                            if (json.has("ts")) pong.put("ts", json.optLong("ts"))
                            webSocket.send(pong.toString())
                        }
                        "beurt" -> luisteraar.beurt(json.optInt("kanaal_id"), json.optInt("van"), json.optString("naam"), json.optString("radio_id"), json.optBoolean("bezet"))
                        "mic_open" -> luisteraar.micOpen(json.optBoolean("aan", true), json.optInt("kanaal_id"))
                        "prive" -> luisteraar.prive(json.optInt("kanaal_id"), json.optInt("met"), json.optString("naam"))
                        "prive_stop" -> luisteraar.priveStop(json.optInt("kanaal_id"))
                        "aanwezig" -> {
                            // Three key names are accepted; when none is present an empty list is
                            // still reported as the complete list.
                            val lijst = json.optJSONArray("leden") ?: json.optJSONArray("members")
                                ?: json.optJSONArray("aanwezig") ?: JSONArray()
                            // A full list is passed with a null change, the opposite of the
                            // `aanwezig_d` case.
                            luisteraar.leden((0 until lijst.length()).map { lid(lijst.getJSONObject(it)) }, null)
                        }
                        "aanwezig_d" -> json.optJSONObject("lid")?.let { luisteraar.leden(null, lid(it)) }
                        "netwerk_storing" -> {
                            val tekst = json.optString("tekst")
                            // A report without text is dropped entirely.
                            if (tekst.isNotEmpty()) luisteraar.netwerkStoring(tekst, json.optBoolean("herstel", false))
                        }
                        else -> { /* onbekend bericht — negeren */ }
                    }
                }
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                veilig("audio") {
                    laatsteOntvangst = System.currentTimeMillis()
                    val pakket = bytes.toByteArray()
                    // Frames without a parseable audio header are dropped; because veilig is
                    // inline, this return leaves onMessage.
                    val kop = Protocol.audioKop(pakket) ?: return
                    luisteraar.audio(kop, pakket)
                }
            }
            // De server sluit: het sluiten beantwoorden, anders komt onClosed nooit (pas na een minuut een onFailure).
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Closes of replaced sockets are ignored so they cannot start a second reconnect.
                if (!isHuidig(webSocket)) return
                // Bij 4001 en 4002 vervalt de sessie.
                if (code == Protocol.SLUIT_TICKET || code == 4002) sessie = null
                // 4002 and 4003 get fixed reason words; any other code is reported with its
                // number.
                opnieuw(when (code) {
                    4002 -> "ontkoppeld"
                    4003 -> "verhuisd"
                    else -> "closed $code"
                })
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Only the current socket's failure reconnects, as with the gatekeeper.
                if (isHuidig(webSocket)) opnieuw("shard: ${t.message}")
            }
        }) }
    }

    /** Voert [blok] uit; een fout wordt gelogd in plaats van de verbinding te breken. */
    private inline fun veilig(waar: String, blok: () -> Unit) {
        // Catches Throwable, so Errors as well as exceptions from parsing or listener code are
        // only logged.
        try {
            blok()
        } catch (e: Throwable) {
            Log.e("Verbinding", "bericht mislukt ($waar)", e)
        }
    }

    // ── leven ─────────────────────────────────────────────────────────────

    /** Aantal bytes dat nog in de WebSocket-wachtrij staat. */
    fun wachtrijBytes(): Long = ws?.queueSize() ?: 0L

    /**
     * True only while on the shard, the same state that allows sending.
     */
    val isVerbonden: Boolean
        get() = opShard

    /**
     * Reschedules itself every 10 s while actief; it stops only when opnieuw or stop removes it or
     * actief is false.
     */
    private val meetping = object : Runnable {
        override fun run() {
            if (!actief) return
            // Alleen op de shard wordt er gemeten.
            if (opShard) {
                // A local timestamp is sent so the server's pong, echoing it, yields the round
                // trip.
                ws?.send(JSONObject().put("t", "ping").put("ts", System.currentTimeMillis()).toString())
            }
            hoofd.postDelayed(this, 10_000)
        }
    }

    /** Na 90 s zonder dat er iets aankwam geldt de verbinding als weg.
        De meetping (10 s) houdt ook zonder ander verkeer iets op de lijn. */
    private val stiltewacht = object : Runnable {
        override fun run() {
            if (!actief) return
            // Checked every 5 s; with a ping every 10 s, more than 90 s means roughly nine pongs
            // and all other traffic failed to arrive.
            if (opShard && System.currentTimeMillis() - laatsteOntvangst > 90_000) {
                Log.w("Verbinding", "90 s stilte — verbinding weg")
                // The socket is cancelled and nulled first, so its own onFailure or onClosed fails
                // the identity check and only this opnieuw call reconnects.
                ws.also { ws = null }?.cancel()
                opnieuw("silence")
                return
            }
            // Not rescheduled after a silence drop; the next hallo starts it again.
            hoofd.postDelayed(this, 5_000)
        }
    }

    /** Ruimt de verbinding op en plant een nieuwe poging met oplopende wachttijd. */
    private fun opnieuw(reden: String) {
        if (!actief) return
        // Local time and reason, kept in the companion for display.
        laatsteOntkoppel = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()) + " — " + reden
        // Captured before the reset so the decision to notify sees the old state.
        val wasOpShard = opShard
        opShard = false
        // Nulling ws makes any late callback from the old socket fail the identity check.
        ws = null
        // UDP-spoor opruimen; een volgende hallo biedt eventueel een nieuw aan.
        udp?.stop(); udp = null
        hoofd.removeCallbacks(stiltewacht)
        hoofd.removeCallbacks(meetping)
        // Alleen melden als we op de shard zaten, of bij de eerste poging.
        if (wasOpShard || poging == 0) luisteraar.verbroken(reden)
        // A retry is already pending, so cleanup happened but no second one is scheduled.
        if (herverbindGepland) return
        herverbindGepland = true
        // Backoff of 0.5, 1.5, 3, 6, 10 and 15 s, then 30 s; for example the fourth consecutive
        // failure, with poging 3, waits 6 s.
        val wacht = when (poging) {
            0 -> 500L; 1 -> 1500L; 2 -> 3000L; 3 -> 6000L; 4 -> 10_000L
            5 -> 15_000L
            else -> 30_000L
        }
        poging++
        hoofd.postDelayed({
            herverbindGepland = false
            if (actief) verbindPoortwachter()
        }, wacht)
    }

    // ── zenden ────────────────────────────────────────────────────────────

    private fun stuur(json: JSONObject): Boolean {
        // Returns false before the shard hallo or with no socket; otherwise it returns what
        // OkHttp's send reports.
        if (!opShard) return false
        return ws?.send(json.toString()) ?: false
    }

    fun kanaal(id: Int) {
        // Stored even when not sent, so the next hallo asks for this channel.
        gewenstKanaal = id
        stuur(JSONObject().put("t", "kanaal").put("kanaal_id", id))
    }
    fun pttAan(kanaalId: Int, lat: Double?, lon: Double?) {
        val j = JSONObject().put("t", "ptt_aan").put("kanaal_id", kanaalId)
        // Coordinates are only included when both are known.
        if (lat != null && lon != null) j.put("lat", lat).put("lon", lon)
        stuur(j)
    }
    fun pttUit(kanaalId: Int) = stuur(JSONObject().put("t", "ptt_uit").put("kanaal_id", kanaalId))

    @Throws(JSONException::class)
    fun beheerKlaar(opdrachtId: String, actie: String, gelukt: Boolean, melding: String) = stuur(
        JSONObject().put("t", "beheer_klaar").put("opdracht_id", opdrachtId).put("actie", actie)
            .put("gelukt", gelukt).put("melding", melding)
    )

    fun positie(lat: Double, lon: Double, nauwk: Float) =
        stuur(JSONObject().put("t", "positie").put("lat", lat).put("lon", lon).put("nauwk", nauwk))

    fun nood(lat: Double?, lon: Double?) {
        val json = JSONObject().put("t", "nood")
        if (lat != null && lon != null) json.put("lat", lat).put("lon", lon)
        stuur(json)
    }

    /** Zend een al opgebouwde tekst ongewijzigd naar de shard. */
    fun ruweTekst(s: String): Boolean {
        // Same gate as stuur, for text that is already serialized.
        if (!opShard) return false
        return ws?.send(s) == true
    }

    /** Zend een kant-en-klaar video-pakket over de WebSocket. */
    fun videoRuw(pakket: ByteArray) {
        // Nothing is sent before the shard hallo, and the send result is not returned.
        if (!opShard) return
        ws?.send(pakket.toByteString())
    }

    fun audio(codec: Int, kanaalId: Int, data: ByteArray, len: Int) {
        if (!opShard) return
        // The counter advances only for packets actually built, wrapping after 65535.
        volgnr = (volgnr + 1) and 0xFFFF
        val pakket = Protocol.audioPak(codec, kanaalId, volgnr, data, len)
        // Via UDP waar dat kan, anders over de WebSocket.
        if (udp?.beschikbaar != true || udp?.zend(pakket) != true) {
            ws?.send(pakket.toByteString())
        }
    }

    // ── hulpvormen ────────────────────────────────────────────────────────

    companion object {
        // UDP-diagnose voor het scherm: waarnaar we proberen te zenden.
        @Volatile var udpDiag = "UDP: nog niet verbonden"
        /**
         * Written by opnieuw on each drop and shared across instances.
         */
        @Volatile var laatsteOntkoppel = "" // wanneer viel de verbinding weg, en waarom

        /**
         * Builds a member from several possible key names, so differently named fields all map
         * onto the same Lid.
         */
        private fun lid(j: JSONObject): Lid {
            // De positie kan direct of in een genest object staan.
            val pos: JSONObject? = j.optJSONObject("positie")
                ?: j.optJSONObject("pos") ?: j.optJSONObject("gps")
            // Returns the first listed key whose value parses as a number; a value that gives NaN
            // is skipped.
            fun komma(obj: JSONObject?, vararg sleutels: String): Double? {
                if (obj == null) return null
                for (s in sleutels) {
                    if (obj.has(s)) {
                        val v = obj.optDouble(s, Double.NaN)
                        if (!v.isNaN()) return v
                    }
                }
                return null
            }
            // Top-level coordinates take precedence over those in a nested position object.
            val lat = komma(j, "lat", "latitude", "la") ?: komma(pos, "lat", "latitude", "la")
            val lon = komma(j, "lon", "lng", "longitude", "lo") ?: komma(pos, "lon", "lng", "longitude", "lo")
            fun tekst(vararg sleutels: String): String {
                // Unlike eerste in bericht, the first present key wins even when its value is
                // empty.
                for (s in sleutels) { if (j.has(s)) return j.optString(s) }
                return ""
            }
            fun getal(vararg sleutels: String): Int {
                for (s in sleutels) { if (j.has(s)) return j.optInt(s) }
                return 0
            }
            // A blank role becomes "portofoon", a missing `online` counts as online, and a missing
            // `extern` as false.
            return Lid(
                getal("id"),
                tekst("soort", "type", "rol").ifBlank { "portofoon" },
                tekst("naam", "name", "weergavenaam"),
                tekst("radio_id", "radioId", "radio"),
                getal("kanaal_id", "kanaalId", "kanaal", "channel_id"),
                if (j.has("online")) j.optBoolean("online") else true,
                lat,
                lon,
                if (j.has("extern")) j.optBoolean("extern") else false,
            )
        }
    }
}

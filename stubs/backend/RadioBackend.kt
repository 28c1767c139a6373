// Backend stand-in for the radio app: stands in for its login and update web API, the gatekeeper and the shard (WebSocket + UDP audio relay).
package stubs.backend

import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.BindException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

/**
 * HTTPS + WSS on [port] (443: the app's URLs carry no port) and UDP on [udpPort] (0 = any free port), bound to [bind].
 * Start with [start] (null when the port is taken: another process serves), end with [stop].
 */
class RadioBackend(
    val data: BackendData = BackendData(),
    private val keyStore: File = System.getProperty("backend.keystore")?.let(::File) // else the build's, from here or the project root
        ?: File("target/tls/server.p12").takeIf { it.isFile } ?: File(data.dir, "../../target/tls/server.p12").normalize(),
    private val keyStorePassword: String = System.getProperty("backend.keystore.password", "changeit"),
    private val port: Int = Integer.getInteger("backend.port", 443),
    private val udpPort: Int = Integer.getInteger("backend.udp.port", 0),
    private val bind: String = System.getProperty("backend.bind", "127.0.0.1"),
    private val echo: Boolean = true,
) {
    /** Something a radio sent: text as sent, or (audio = true) a JSON summary of a talk spurt's first packet. */
    class Heard(val from: String, val radioId: String, val text: String, val audio: Boolean = false) {
        val json: JSONObject get() = JSONObject(text)
        val type: String get() = runCatching { json.optString("t") }.getOrDefault("")
        override fun toString() = "$from > $text"
    }

    /** Everything received from radios, oldest first (thread-safe). */
    val heard: List<Heard> get() = received
    private val received = CopyOnWriteArrayList<Heard>()

    /** The UDP port radios send audio and keepalives to (after [start]). */
    val udpLocalPort: Int get() = udp?.localPort ?: -1

    private inner class Radio(val account: Account) {
        var channel = account.homeChannel
        var lat: Double? = null
        var lon: Double? = null
        var conn: Conn? = null
    }

    private inner class Conn(val ws: WebSocket, val radio: Radio, val key: ByteArray) {
        val keyHex = hex(key)
        var udpAddress: SocketAddress? = null
        var dropNoted = false
    }

    private inner class Floor(val holder: Radio, var packets: Int = 0)

    private val lock = Any()
    private val heardLock = Object()
    private val random = SecureRandom()
    private val radios = data.accounts.associate { it.id to Radio(it) }
    private val tokens = HashMap<String, Account>()
    /** Issued tokens outlive a restart, as a real backend's account store does: kept beside the build's key store. */
    private val tokenFile = File(System.getProperty("backend.tokens") ?: File(keyStore.absoluteFile.parentFile.parentFile, "backend/tokens.tsv").path)
    private val tickets = HashMap<String, Pair<Account, Long>>()
    private val sessions = HashMap<String, Int>()
    private val floors = HashMap<Int, Floor>()
    private val udpKeys = HashMap<String, Conn>()
    private val emergencies = LinkedHashMap<Int, Radio>()
    private var emergencyCounter = 0
    private var server: MockWebServer? = null
    private var udp: DatagramSocket? = null
    private var timer: ScheduledExecutorService? = null
    private val mwsLogger = Logger.getLogger(MockWebServer::class.java.name) // held: quiet MockWebServer's per-request INFO lines

    // ---------------------------------------------------------------- lifecycle

    /** Starts serving; returns this, or null when the HTTPS port is already taken (then another process serves it). */
    fun start(): RadioBackend? {
        check(server == null) { "already started" }
        mwsLogger.level = Level.WARNING
        val pw = keyStorePassword.toCharArray()
        require(keyStore.isFile) { "no key store at $keyStore: run `mvn generate-test-resources` or pass -Dbackend.keystore" }
        val ks = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, pw) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }
        // "TLS" from the default provider: Conscrypt inside Robolectric, SunJSSE in a plain JVM (never ask for "SunJSSE").
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val mws = MockWebServer()
        mws.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                route(request)
            } catch (e: Exception) {
                log("error on ${request.path}: $e")
                reply(500, obj("fout" to "serverfout: $e"))
            }
        }
        mws.useHttps(ssl.socketFactory, false)
        mws.protocolNegotiationEnabled = false // plain HTTP/1.1, as WebSockets need
        val address = InetAddress.getByName(bind)
        try {
            mws.start(address, port)
        } catch (e: BindException) {
            log("port $port on $bind is taken: the backend stand-in (or something else) is already running there")
            runCatching { mws.shutdown() }
            return null
        }
        server = mws
        if (tokenFile.isFile) tokenFile.readLines().map { it.split('\t') }.forEach { (token, login) ->
            data.accounts.firstOrNull { it.login == login }?.let { tokens[token] = it }
        }
        udp = DatagramSocket(InetSocketAddress(address, udpPort)).also { s -> thread(name = "backend-udp", isDaemon = true) { udpLoop(s) } }
        timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "backend-ping").apply { isDaemon = true } }
            .apply { scheduleAtFixedRate({ pingAll() }, 15, 15, TimeUnit.SECONDS) }
        log("serving https/wss on $bind:$port (login https://${data.authHost}/api/v1/login.php), udp on $bind:$udpLocalPort, data ${data.dir}")
        return this
    }

    fun stop() {
        timer?.shutdownNow()
        udp?.close()
        runCatching { server?.shutdown() }
        server = null
        log("stopped")
    }

    // ---------------------------------------------------------------- console / test API

    /** Sends a JSON text as-is to every connected radio; returns how many got it. */
    fun broadcast(json: String): Int {
        JSONObject(json) // must be a JSON object; throws otherwise
        return synchronized(lock) { online().onEach { it.ws.send(json) }.size }
    }

    /** Sends a JSON text as-is to the connected radio with this radio id (or login id); false if it is not connected. */
    fun sendTo(radioId: String, json: String): Boolean {
        JSONObject(json)
        return synchronized(lock) { online().firstOrNull { it.radio.account.radioId == radioId || it.radio.account.login == radioId }?.ws?.send(json) ?: false }
    }

    /** Closes the connection of one radio (or all when null) with [code]; 4001/4002 also forget its session. */
    fun disconnect(radioId: String?, code: Int, reason: String): Int = synchronized(lock) {
        online().filter { radioId == null || it.radio.account.radioId == radioId || it.radio.account.login == radioId }.onEach { c ->
            if (code == 4001 || code == 4002) sessions.values.removeAll { it == c.radio.account.id }
            c.ws.close(code, reason)
            dropped(c)
        }.size
    }

    /** Ends every running emergency call (the console's "nood_af"); returns how many ended. */
    fun endEmergencies(): Int = synchronized(lock) { endEmergencies(null) }

    /** A console line: a JSON object goes to every radio, "@<radio id> {json}" to one; else a command. Returns a short reply. */
    fun console(line: String): String {
        val l = line.trim()
        val words = l.split(Regex("\\s+"))
        return try {
            when {
                l.isEmpty() -> ""
                l.startsWith("{") -> "sent to ${broadcast(l)} radio(s)"
                l.startsWith("@") -> if (sendTo(words[0].drop(1), l.substringAfter(' ', ""))) "sent" else "${words[0]} is not connected"
                words[0] == "nood_af" -> "ended ${endEmergencies()} emergency call(s)"
                words[0] == "sluit" && words.size >= 2 -> "closed ${disconnect(words.getOrNull(2), words[1].toInt(), "meldkamer")} connection(s)"
                words[0] == "wie" -> synchronized(lock) {
                    radios.values.joinToString("\n") { r -> "${r.account.radioId} ${r.account.name} kanaal ${r.channel} ${if (r.conn != null) "online" else "offline"}" }
                }
                else -> "commands: {json} | @<radio_id> {json} | nood_af | sluit <code> [radio_id] | wie"
            }
        } catch (e: Exception) {
            "not done: $e"
        }
    }

    /** Waits until a [Heard] at index >= [from] matches; null after [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 5000, from: Int = 0, match: (Heard) -> Boolean): Heard? {
        val end = System.currentTimeMillis() + timeoutMs
        synchronized(heardLock) {
            while (true) {
                heard.drop(from).firstOrNull { runCatching { match(it) }.getOrDefault(false) }?.let { return it }
                val left = end - System.currentTimeMillis()
                if (left <= 0) return null
                heardLock.wait(left)
            }
        }
    }

    /** Waits for a message of type [type] ("audio" for audio summaries), optionally from one radio id. */
    fun waitFor(type: String, radioId: String? = null, timeoutMs: Long = 5000, from: Int = 0): Heard? =
        waitFor(timeoutMs, from) { it.type == type && (radioId == null || it.radioId == radioId) }

    // ---------------------------------------------------------------- HTTP

    private fun route(req: RecordedRequest): MockResponse {
        val path = (req.path ?: "/").substringBefore('?')
        val upgrade = req.getHeader("Upgrade").equals("websocket", ignoreCase = true)
        return when {
            path == "/api/v1/login.php" -> login(req)
            path == "/api/v1/app-versie.php" -> updateInfo(req)
            path.startsWith("/downloads/") -> download(req, path.removePrefix("/downloads/"))
            path == "/poortwachter" && upgrade -> MockResponse().withWebSocketUpgrade(GatekeeperSocket())
            path == "/shard" && upgrade -> MockResponse().withWebSocketUpgrade(ShardSocket())
            else -> reply(404, obj("fout" to "niet gevonden: $path"))
        }
    }

    private fun login(req: RecordedRequest): MockResponse {
        if (req.method != "POST") return reply(405, obj("fout" to "alleen POST"))
        val body = runCatching { JSONObject(req.body.readUtf8()) }.getOrNull() ?: return reply(400, obj("fout" to "verwacht JSON"))
        val id = body.optString("portofoon_id").trim()
        val account = data.accounts.firstOrNull { it.login == id }
        if (account == null || account.password != body.optString("wachtwoord")) {
            log("login $id: refused (401)")
            return reply(401, obj("fout" to "onbekend portofoon-ID of fout wachtwoord"))
        }
        if (account.kind != "portofoon") return reply(200, obj("fout" to "dit account (${account.kind}) kan niet inloggen op een portofoon"))
        val token = newId(32)
        synchronized(lock) {
            tokens[token] = account
            tokenFile.parentFile.mkdirs(); tokenFile.appendText("$token\t${account.login}\n")
        }
        log("login $id (${account.name}): token issued")
        return reply(200, obj("token" to token, "poortwachter" to "wss://${data.authHost}/poortwachter", "weergavenaam" to account.name, "radio_id" to account.radioId))
    }

    private fun bearer(req: RecordedRequest): Account? {
        val h = req.getHeader("Authorization") ?: return null
        if (!h.startsWith("Bearer ")) return null
        return synchronized(lock) { tokens[h.removePrefix("Bearer ").trim()] }
    }

    private fun updateInfo(req: RecordedRequest): MockResponse {
        val account = bearer(req) ?: return reply(401, obj("fout" to "geen geldig token"))
        val have = req.requestUrl?.queryParameter("versiecode")?.toIntOrNull() ?: 0
        val file = data.updateFile
        val code = data.setting("update.versiecode").toInt()
        val available = code > have && file.isFile
        log("update check by ${account.name}: has $have, offered $code, available $available")
        val answer = obj("beschikbaar" to available, "versiecode" to code, "versienaam" to data.setting("update.versienaam"),
            "verplicht" to data.setting("update.verplicht", "false").toBoolean())
        if (file.isFile) {
            answer.put("url", "https://${data.updatesHost}/downloads/${file.name}")
            answer.put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(file.readBytes())))
        }
        data.setting("update.interval_s", "").toIntOrNull()?.let { answer.put("interval_s", it) }
        return reply(200, answer)
    }

    private fun download(req: RecordedRequest, name: String): MockResponse {
        val account = bearer(req) ?: return reply(401, obj("fout" to "geen geldig token"))
        val file = data.updateFile
        if (name != file.name || !file.isFile) return reply(404, obj("fout" to "niet gevonden: $name"))
        log("download of $name (${file.length()} bytes) by ${account.name}")
        return MockResponse().setResponseCode(200).setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().write(file.readBytes()))
    }

    private fun reply(code: Int, json: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString())

    // ---------------------------------------------------------------- gatekeeper

    private inner class GatekeeperSocket : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) { synchronized(lock) { message(webSocket, text) } }

        private fun message(webSocket: WebSocket, text: String) {
            val msg = runCatching { JSONObject(text) }.getOrNull()
            val account = msg?.let { tokens[it.optString("token")] }
            record(account?.name ?: "poortwachter(?)", account?.radioId ?: "", text)
            when {
                msg == null -> refuse(webSocket, "ongeldige JSON")
                msg.optString("t") != "aanmelden" -> Unit
                account == null -> refuse(webSocket, "onbekend of verlopen token")
                msg.optString("soort") != "portofoon" -> refuse(webSocket, "alleen portofoons")
                else -> {
                    val ticket = newId(24)
                    tickets[ticket] = account to System.currentTimeMillis() + 60_000
                    webSocket.send(obj("t" to "ga_naar", "url" to "wss://${data.shardHost}/shard", "ticket" to ticket).toString())
                    log("${account.name} sent to the shard with a ticket")
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    }

    private fun refuse(ws: WebSocket, reason: String) {
        ws.send(obj("t" to "geweigerd", "reden" to reason).toString())
        ws.close(1008, reason)
    }

    // ---------------------------------------------------------------- shard

    private inner class ShardSocket : WebSocketListener() {
        var conn: Conn? = null

        override fun onMessage(webSocket: WebSocket, text: String) { synchronized(lock) { message(webSocket, text) } }

        private fun message(webSocket: WebSocket, text: String) {
            val c = conn
            val msg = runCatching { JSONObject(text) }.getOrNull()
            val who = c?.radio?.account ?: msg?.let { tickets[it.optString("ticket")]?.first }
            record(who?.name ?: "shard(?)", who?.radioId ?: "", text)
            when {
                msg == null -> webSocket.send(obj("t" to "fout", "reden" to "ongeldige JSON").toString())
                c == null -> if (msg.optString("t") == "hallo") { conn = hallo(webSocket, msg) } else refuse(webSocket, "eerst hallo")
                else -> shardMessage(c, msg)
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { synchronized(lock) { conn?.let { audio(it, bytes.toByteArray(), "ws") } } }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = gone()
        private fun gone() { synchronized(lock) { conn?.let { dropped(it) }; conn = null } }
    }

    private fun hallo(ws: WebSocket, msg: JSONObject): Conn? {
        val ticket = tickets.remove(msg.optString("ticket"))
        if (ticket == null || ticket.second < System.currentTimeMillis()) {
            refuse(ws, "ongeldig of al gebruikt ticket")
            return null
        }
        val r = radios.getValue(ticket.first.id)
        val asked = msg.optString("sessie", "")
        val resumed = sessions[asked] == r.account.id
        val session = if (resumed) asked else newId(16).also { sessions[it] = r.account.id }
        r.conn?.let { old -> // the same radio again: its old connection has moved here
            old.ws.close(4003, "verhuisd")
            udpKeys.remove(old.keyHex)
            release(r, tell = false)
            r.conn = null
        }
        val wanted = msg.optInt("kanaal_id", 0)
        r.channel = when {
            wanted > 0 && data.channel(wanted) != null -> wanted
            data.channel(r.channel) != null -> r.channel
            else -> data.channels.first().id
        }
        var key: ByteArray
        do key = ByteArray(8).also { random.nextBytes(it) } while (udpKeys.containsKey(hex(key)))
        val c = Conn(ws, r, key)
        r.conn = c
        udpKeys[c.keyHex] = c
        val channels = JSONArray(data.channels.map { obj("id" to it.id, "naam" to it.name, "gedeeld" to it.shared) })
        send(c, obj("t" to "hallo", "sessie" to session, "hervat" to resumed, "kanalen" to channels, "kanaal_id" to r.channel,
            "eigen_id" to r.account.id, "naam" to r.account.name, "radio_id" to r.account.radioId, "codec" to data.codec,
            "kaart" to data.map, "noodkanaal_id" to data.emergencyChannel, "stnu" to System.currentTimeMillis(),
            "udp_poort" to udpLocalPort, "udp_sleutel" to c.keyHex))
        log("${r.account.name} on the shard, session $session${if (resumed) " (resumed)" else ""}, channel ${r.channel}")
        joined(c)
        emergencies.forEach { (id, caller) -> send(c, obj("t" to "noodgesprek", "kanaal_id" to data.emergencyChannel, "naam" to caller.account.name, "nood_id" to id)) }
        return c
    }

    /** After joining a channel: its member list to the radio, the current speaker if any, and the change to the others. */
    private fun joined(c: Conn) {
        val r = c.radio
        send(c, obj("t" to "aanwezig", "leden" to JSONArray(radios.values.filter { it.channel == r.channel }.map { member(it) })))
        floors[r.channel]?.holder?.let { send(c, beurt(it, r.channel, true)) }
        announce(r)
    }

    private fun shardMessage(c: Conn, msg: JSONObject) {
        val r = c.radio
        when (msg.optString("t")) {
            "ping" -> send(c, obj("t" to "pong", "ts" to msg.opt("ts")))
            "kanaal" -> {
                val to = msg.optInt("kanaal_id", 0)
                if (data.channel(to) == null) return send(c, obj("t" to "fout", "reden" to "onbekend kanaal $to"))
                val from = r.channel
                if (to == from) return joined(c)
                release(r, tell = true)
                r.channel = to
                announce(r, from)
                joined(c)
            }
            "ptt_aan" -> { position(r, msg); pttOn(c, msg.optInt("kanaal_id", r.channel)) }
            "ptt_uit" -> if (!release(r, tell = true)) send(c, obj("t" to "mic_open", "aan" to false, "kanaal_id" to msg.optInt("kanaal_id", r.channel)))
            "positie" -> if (position(r, msg)) announce(r)
            "nood" -> emergency(r, msg)
            "nood_af" -> endEmergencies(r)
            "beheer_klaar" -> log("${r.account.name}: admin command ${msg.opt("opdracht_id")} (${msg.opt("actie")}) " +
                "${if (msg.optBoolean("gelukt")) "succeeded" else "failed"}: ${msg.optString("melding")}")
        }
    }

    private fun position(r: Radio, msg: JSONObject): Boolean {
        if (!msg.has("lat") || !msg.has("lon") || msg.isNull("lat") || msg.isNull("lon")) return false
        r.lat = msg.optDouble("lat").takeIf { !it.isNaN() } ?: return false
        r.lon = msg.optDouble("lon").takeIf { !it.isNaN() } ?: return false
        return true
    }

    /** Online connections that hear channel [ch]: the radios on it, and everybody during an emergency call on it. */
    private fun audience(ch: Int) = online().filter { it.radio.channel == ch || (ch == data.emergencyChannel && emergencies.isNotEmpty()) }

    private fun pttOn(c: Conn, ch: Int) {
        val r = c.radio
        if (data.channel(ch) == null || c !in audience(ch)) return send(c, obj("t" to "fout", "reden" to "niet op kanaal $ch"))
        val floor = floors[ch]
        if (floor != null && floor.holder !== r) {
            return send(c, obj("t" to "beurt_nee", "kanaal_id" to ch, "door" to floor.holder.account.name))
        }
        if (floor == null) {
            release(r, tell = false) // one floor per radio
            floors[ch] = Floor(r)
            c.dropNoted = false
            audience(ch).filter { it !== c }.forEach { send(it, beurt(r, ch, true)) }
            log("${r.account.name} has the floor on channel $ch")
        }
        send(c, obj("t" to "mic_open", "aan" to true, "kanaal_id" to ch))
    }

    /** Frees the floors [r] holds; returns whether it held one. */
    private fun release(r: Radio, tell: Boolean): Boolean {
        val held = floors.filterValues { it.holder === r }
        for ((ch, floor) in held) {
            floors.remove(ch)
            log("${r.account.name} released channel $ch after ${floor.packets} audio packet(s)")
            audience(ch).filter { it.radio !== r }.forEach { send(it, beurt(r, ch, false)) }
            if (tell) r.conn?.let { send(it, obj("t" to "mic_open", "aan" to false, "kanaal_id" to ch)) }
        }
        return held.isNotEmpty()
    }

    private fun beurt(speaker: Radio, ch: Int, busy: Boolean) = obj("t" to "beurt", "kanaal_id" to ch, "van" to speaker.account.id,
        "naam" to speaker.account.name, "radio_id" to speaker.account.radioId, "bezet" to busy)

    private fun audio(c: Conn, packet: ByteArray, via: String) {
        val r = c.radio
        if (packet.size < 8 || packet[0].toInt() != 1) return log("${r.account.name}: bad audio packet (${packet.size} bytes) via $via")
        val ch = ((packet[2].toInt() and 0xff) shl 24) or ((packet[3].toInt() and 0xff) shl 16) or ((packet[4].toInt() and 0xff) shl 8) or (packet[5].toInt() and 0xff)
        val floor = floors[ch]
        if (floor == null || floor.holder !== r) {
            if (!c.dropNoted) log("${r.account.name}: audio on channel $ch without the floor, dropped")
            c.dropNoted = true
            return
        }
        val targets = audience(ch).filter { it !== c }
        if (floor.packets++ == 0) {
            val seq = ((packet[6].toInt() and 0xff) shl 8) or (packet[7].toInt() and 0xff)
            record(r.account.name, r.account.radioId, obj("t" to "audio", "kanaal_id" to ch, "codec" to packet[1].toInt(), "seq" to seq,
                "bytes" to packet.size, "via" to via, "naar" to targets.size).toString(), audio = true)
        }
        for (t in targets) {
            val address = t.udpAddress
            if (address != null) udp?.send(DatagramPacket(t.key + packet, t.key.size + packet.size, address))
            else t.ws.send(packet.toByteString())
        }
    }

    private fun udpLoop(socket: DatagramSocket) {
        val buf = ByteArray(65536)
        while (!socket.isClosed) {
            val p = DatagramPacket(buf, buf.size)
            try { socket.receive(p) } catch (e: Exception) { if (socket.isClosed) return else continue }
            if (p.length < 8) continue
            synchronized(lock) {
                val c = udpKeys[hex(buf.copyOfRange(0, 8))] ?: return@synchronized
                if (c.udpAddress != p.socketAddress) log("${c.radio.account.name}: udp from ${p.socketAddress}")
                c.udpAddress = p.socketAddress
                if (p.length > 8) audio(c, buf.copyOfRange(8, p.length), "udp")
            }
        }
    }

    private fun emergency(r: Radio, msg: JSONObject) {
        if (position(r, msg)) announce(r)
        log("EMERGENCY from ${r.account.name} (${r.account.radioId})")
        online().filter { it.radio !== r }.forEach { send(it, obj("t" to "nood_attentie", "naam" to r.account.name, "radio_id" to r.account.radioId)) }
        val ch = data.emergencyChannel ?: return
        val id = ++emergencyCounter
        emergencies[id] = r
        online().forEach { send(it, obj("t" to "noodgesprek", "kanaal_id" to ch, "naam" to r.account.name, "nood_id" to id)) }
    }

    /** Ends the emergency calls of [caller] (all when null). */
    private fun endEmergencies(caller: Radio?): Int {
        val ended = emergencies.filterValues { caller == null || it === caller }.keys
        for (id in ended) {
            emergencies.remove(id)
            log("emergency call $id ended")
            online().forEach { send(it, obj("t" to "noodgesprek_stop", "kanaal_id" to data.emergencyChannel, "nood_id" to id)) }
        }
        return ended.size
    }

    /** The connection is gone: forget its UDP key; if it was the radio's live one, the radio goes offline. */
    private fun dropped(c: Conn) {
        udpKeys.remove(c.keyHex)
        val r = c.radio
        if (r.conn !== c) return
        release(r, tell = false)
        r.conn = null
        log("${r.account.name} went offline")
        announce(r)
    }

    /** aanwezig_d with [r]'s member entry to the others on its channel (and on [alsoChannel]). */
    private fun announce(r: Radio, alsoChannel: Int? = null) {
        val lid = obj("t" to "aanwezig_d", "lid" to member(r)).toString()
        online().filter { it.radio !== r && (it.radio.channel == r.channel || it.radio.channel == alsoChannel) }.forEach { it.ws.send(lid) }
    }

    private fun member(r: Radio) = obj("id" to r.account.id, "soort" to r.account.kind, "naam" to r.account.name, "radio_id" to r.account.radioId,
        "kanaal_id" to r.channel, "online" to (r.conn != null), "extern" to false).apply {
        if (r.lat != null && r.lon != null) { put("lat", r.lat); put("lon", r.lon) }
    }

    private fun pingAll() {
        runCatching { while (server?.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit } // MockWebServer keeps every request: drain
        synchronized(lock) { pingAllLocked() }
    }

    private fun pingAllLocked() {
        val now = System.currentTimeMillis()
        tickets.values.removeAll { it.second < now }
        online().forEach { send(it, obj("t" to "ping", "stnu" to now, "ts" to now)) }
    }

    // ---------------------------------------------------------------- helpers

    private fun online() = radios.values.mapNotNull { it.conn }

    private fun send(c: Conn, json: JSONObject) { c.ws.send(json.toString()) }

    private fun record(from: String, radioId: String, text: String, audio: Boolean = false) {
        received.add(Heard(from, radioId, text, audio))
        if (echo) println("$from > $text")
        synchronized(heardLock) { heardLock.notifyAll() }
    }

    private fun log(line: String) { if (echo) println("[backend] $line") }

    private fun newId(bytes: Int) = hex(ByteArray(bytes).also { random.nextBytes(it) })

    private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { for ((k, v) in kv) put(k, v ?: JSONObject.NULL) }

    companion object {
        fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

        /** Starts a backend with the defaults (system properties backend.dir/.keystore/.port/.udp.port/.bind); null if the port is taken. */
        fun start(echo: Boolean = true): RadioBackend? = RadioBackend(echo = echo).start()
    }
}

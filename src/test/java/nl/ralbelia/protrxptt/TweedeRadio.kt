/*
 * Acts as a second radio for the tests, talking the protocol directly. It logs in through Api,
 * opens a socket to the gatekeeper and sends aanmelden with the token. When the reply is ga_naar,
 * it closes that socket and connects to the given shard URL with the ticket. The constructor
 * blocks until the shard answers hallo, so stuur and spreek work right after construction. Text
 * frames land in berichten and binary frames in audio. Both are copy-on-write lists, read by the
 * test thread while OkHttp threads append to them.
 */
package nl.ralbelia.protrxptt

import nl.ralbelia.protrxptt.net.Api
import nl.ralbelia.protrxptt.net.Protocol
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/** Een tweede portofoon voor de tests: logt in bij de backend-stand-in en praat het protocol zelf, zonder app. */
class TweedeRadio(id: String = "1002", ww: String = "bravo1002") {
    val berichten = CopyOnWriteArrayList<JSONObject>()
    val audio = CopyOnWriteArrayList<ByteArray>()
    private val client = OkHttpClient()
    /**
     * This stays null until ga_naar has arrived, and stuur and spreek send nothing while it is
     * null.
     */
    private var shard: WebSocket? = null
    private var volgnr = 0

    init {
        val login = Api.login(id, ww).getOrThrow()
        client.newWebSocket(Request.Builder().url(login.poortwachter).build(), object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, r: okhttp3.Response) {
                ws.send(JSONObject().put("t", "aanmelden").put("token", login.token).put("soort", "portofoon").toString())
            }
            override fun onMessage(ws: WebSocket, text: String) {
                val j = JSONObject(text)
                if (j.optString("t") == "ga_naar") { ws.close(1000, null); verbind(j.getString("url"), j.getString("ticket")) }
            }
        })
        // If no hallo arrives within 10 s, wachtOp throws and construction fails.
        wachtOp("hallo")
    }

    private fun verbind(url: String, ticket: String) {
        shard = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, r: okhttp3.Response) = stuur("t" to "hallo", "ticket" to ticket)
            override fun onMessage(ws: WebSocket, text: String) { berichten.add(JSONObject(text)) }
            override fun onMessage(ws: WebSocket, bytes: ByteString) { audio.add(bytes.toByteArray()) }
        })
    }

    fun stuur(vararg velden: Pair<String, Any>) { shard?.send(JSONObject().apply { velden.forEach { (k, v) -> put(k, v) } }.toString()) }

    /** Eén audiopakket (codec 3, 20 ms op 8 kHz) met [monsters] als little-endian PCM (de codec-buffers van het toestel). */
    fun spreek(kanaal: Int, monsters: ShortArray) {
        // Each sample becomes two bytes, low byte first. Index i reads sample i/2 and shifts it by
        // 0 for an even index or by 8 for an odd one. For example, 0x1234 gives 0x34 then 0x12.
        val b = ByteArray(monsters.size * 2) { i -> (monsters[i / 2].toInt() shr (if (i % 2 == 0) 0 else 8)).toByte() }
        // The number is kept within 16 bits: the first packet carries 1, and after 65535 the next
        // one is 0.
        volgnr = (volgnr + 1) and 0xFFFF
        shard?.send(Protocol.audioPak(Protocol.Codec.AMR_NB_5900, kanaal, volgnr, b).toByteString())
    }

    fun wachtOp(type: String, ms: Long = 10_000): JSONObject {
        val eind = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < eind) {
            // This returns the first matching message ever received, including older ones, and
            // leaves it in the list, so a second call with the same type returns the same message.
            berichten.firstOrNull { it.optString("t") == type }?.let { return it }
            Thread.sleep(20)
        }
        error("geen $type ontvangen")
    }

    /**
     * The dispatcher's executor is shut down so OkHttp's threads can end after the test.
     */
    fun weg() { shard?.close(1000, "klaar"); client.dispatcher.executorService.shutdown() }
}

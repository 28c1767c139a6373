package nl.ralbelia.protrxptt.net

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/**
 * UDP-transport voor ruwe audio. Stuurt pakketjes als:
 * [8-byte toegangssleutel][audio-pakket].
 *
 * Bij een zend- of keepalive-fout wordt [beschikbaar] false en valt audio
 * terug op de WebSocket. De keepalive stuurt elke 15 s alleen de sleutel.
 */
class UdpTransport(
    private val host: String,
    private val poort: Int,
    sleutelHex: String,
    private val opAudio: (ByteArray) -> Unit,   // audio-pakket zonder sleutel
    private val opOntvangst: () -> Unit,       // elk geldig pakket
) {
    /**
     * Empty when the hex is not exactly 16 characters or not valid hex; geldig is then false and
     * start does nothing.
     */
    private val sleutel: ByteArray = hexNaarBytes(sleutelHex)
    @Volatile private var socket: DatagramSocket? = null
    @Volatile private var adres: InetAddress? = null
    @Volatile private var draait = false
    @Volatile var beschikbaar = false
        private set
    private var ontvangDraad: Thread? = null
    private var keepaliveDraad: Thread? = null

    val geldig: Boolean get() = sleutel.size == 8 && poort in 1..65535

    fun start() {
        if (!geldig || draait) return
        try {
            adres = InetAddress.getByName(host)
            // The 1 s timeout lets the receive loop wake up and re-check draait instead of
            // blocking forever.
            socket = DatagramSocket().apply { soTimeout = 1000 }
            // Must be set before the threads start, otherwise both loops exit at once.
            draait = true
            beschikbaar = true
            ontvangDraad = Thread({ ontvangLus() }, "udp-rx").apply { isDaemon = true; start() }
            keepaliveDraad = Thread({ keepaliveLus() }, "udp-ka").apply { isDaemon = true; start() }
            // Sent now so the first key does not wait for the 15 s sleep.
            stuurKeepalive()   // direct een eerste keepalive
            Log.i(TAG, "UDP aan: $host:$poort")
        } catch (t: Throwable) {
            Log.w(TAG, "UDP start mislukt", t); beschikbaar = false; draait = false
        }
    }

    fun stop() {
        // Closing the socket makes a blocked receive throw; with draait already false that error
        // is not logged.
        draait = false
        try { socket?.close() } catch (_: Throwable) {}
        socket = null; beschikbaar = false
    }

    /** Zend een audio-pakket (zonder sleutel) over UDP. Geeft false bij fout. */
    fun zend(audioPak: ByteArray): Boolean {
        val s = socket ?: return false
        val a = adres ?: return false
        // After a send or keepalive failure this stays false until start runs again after stop.
        if (!beschikbaar) return false
        return try {
            val buf = ByteArray(8 + audioPak.size)
            System.arraycopy(sleutel, 0, buf, 0, 8)
            System.arraycopy(audioPak, 0, buf, 8, audioPak.size)
            s.send(DatagramPacket(buf, buf.size, a, poort))
            true
        } catch (e: Exception) {
            Log.w(TAG, "UDP zend-fout -> terugval op WebSocket", e)
            beschikbaar = false
            false
        }
    }

    private fun stuurKeepalive() {
        val s = socket ?: return
        val a = adres ?: return
        try { s.send(DatagramPacket(sleutel, 8, a, poort)) } catch (t: Throwable) { Log.w(TAG, "keepalive-fout", t); beschikbaar = false }
    }

    private fun keepaliveLus() {
        // Bound to the socket it started with, so after stop and start it ends instead of
        // running beside the new loop.
        val eigen = socket
        while (draait && socket === eigen) {
            try { Thread.sleep(15000) } catch (_: InterruptedException) { break }
            if (!draait || socket !== eigen) break
            stuurKeepalive()
        }
    }

    private fun ontvangLus() {
        // The buffer is reused for every packet, so audio is copied out before the next receive;
        // datagrams over 4096 bytes are cut off.
        val buf = ByteArray(4096)
        // Bound to its own socket, as the keepalive loop.
        val s = socket ?: return
        while (draait && socket === s) {
            val pak = DatagramPacket(buf, buf.size)
            try { s.receive(pak) } catch (e: SocketTimeoutException) { continue }
            catch (e: Exception) { if (draait && socket === s) Log.w(TAG, "UDP ontvang-fout", e); break }
            val n = pak.length
            if (n < 8) continue
            var ok = true
            for (i in 0 until 8) if (buf[i] != sleutel[i]) { ok = false; break }
            if (!ok) continue
            // A packet holding only the key counts as reception but carries no audio.
            opOntvangst()
            if (n > 8) {
                val audio = ByteArray(n - 8)
                System.arraycopy(buf, 8, audio, 0, n - 8)
                // Callback errors are swallowed so one bad packet cannot end the receive thread.
                try { opAudio(audio) } catch (t: Throwable) {}
            }
        }
    }

    companion object {
        private const val TAG = "UdpTransport"
        fun hexNaarBytes(hex: String): ByteArray =
            try { if (hex.length != 16) ByteArray(0) else
                ByteArray(8) { i -> ((hex[i*2].digitToInt(16) shl 4) or hex[i*2+1].digitToInt(16)).toByte() }
            } catch (t: Throwable) { ByteArray(0) }
    }
}

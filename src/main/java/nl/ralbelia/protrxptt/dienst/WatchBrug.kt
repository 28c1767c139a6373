/*
 * Runs a Bluetooth RFCOMM server on a daemon thread that serves one watch at a time. It reads
 * newline-separated JSON commands from the watch and passes "ptt" and "audio" requests to
 * PortoDienst, while stuur pushes state snapshots back. start launches serverLus, which repeats
 * listen, accept and bedien; bedien holds the socket and output stream for one session and
 * reroutes audio when the watch connects and again when it leaves. stuur can run on other threads:
 * it reads the shared volatile uit and skips any snapshot whose fingerprint matches the last one
 * sent.
 */
package nl.ralbelia.protrxptt.dienst

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.util.UUID
import nl.ralbelia.protrxptt.audio.Geluidsroute
import nl.ralbelia.protrxptt.net.Lid
import org.json.JSONArray
import org.json.JSONObject

/**
 * Brug naar een gekoppeld horloge. De telefoon praat rechtstreeks met de
 * watch-app over Bluetooth Classic (RFCOMM, SPP).
 *
 * Protocol (newline-gescheiden JSON, UTF-8):
 *  - telefoon -> watch : {t:"stand", verbonden, kanaal, spreker, bezet,
 *                          zendt, ontvangt, geblokkeerd, melding,
 *                          leden:[{naam,id,online,soort,extern}]}
 *  - watch -> telefoon : {t:"ptt", aan:true/false}
 *                        {t:"audio", watch:true/false}
 */
object WatchBrug {

    private const val TAG = "WatchBrug"

    /** Vaste Service-UUID waarop beide kanten elkaar vinden (SPP). */
    private val UUID_SPP: UUID = UUID.fromString("7b3a9f00-5c2e-4c1a-9f0a-0b1c2d3e4f50")

    /**
     * Guards both loops and makes a repeated start a no-op; it is set only after an adapter was
     * found.
     */
    @Volatile private var draait = false
    @Volatile private var server: BluetoothServerSocket? = null
    @Volatile private var socket: BluetoothSocket? = null
    @Volatile private var uit: OutputStream? = null
    /**
     * Fingerprint of the last snapshot sent, so that unchanged state is not resent.
     */
    @Volatile private var laatsteKenmerk = ""

    /** Start de Bluetooth-server; na uitval wordt opnieuw op een
     *  horloge-verbinding gewacht. */
    fun start(ctx: Context) {
        if (draait) return
        val adapter = runCatching {
            (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        }.getOrNull() ?: run {
            Log.w(TAG, "geen Bluetooth-adapter")
            return
        }
        draait = true
        Thread({ serverLus(adapter) }, "watch-bt").apply {
            isDaemon = true
            start()
        }
    }

    fun stop() {
        // Clearing the flag before closing lets the failing accept or readLine exit quietly
        // instead of logging and retrying.
        draait = false
        runCatching { socket?.close() }
        runCatching { server?.close() }
        socket = null; uit = null; server = null
    }

    private fun serverLus(adapter: BluetoothAdapter) {
        while (draait) {
            try {
                val s = adapter.listenUsingRfcommWithServiceRecord("ProTRXptt", UUID_SPP)
                server = s
                val client = s.accept()           // blokkeert tot verbinding
                // With the listener closed, a second watch cannot connect until bedien returns and
                // the loop listens again.
                runCatching { s.close() }         // één actieve watch tegelijk
                server = null
                Log.i(TAG, "watch verbonden")
                bedien(client)
            } catch (e: Exception) {
                // After stop closed the sockets, leave at once rather than sleeping and listening
                // again.
                if (!draait) return
                Log.w(TAG, "bt-server: ${e.message}")
                // The failed listener is closed, so the next pass does not hold a second one.
                runCatching { server?.close() }; server = null
                // Waits two seconds before listening again, so a repeating failure does not spin
                // the thread.
                Thread.sleep(2000)
            }
        }
    }

    private fun bedien(s: BluetoothSocket) {
        socket = s
        uit = s.outputStream
        // A real fingerprint always holds "|" separators, so it never equals this empty value; the
        // new watch therefore always gets a full snapshot.
        laatsteKenmerk = ""
        // Audio-route naar de watch bijwerken
        Geluidsroute.watchAdres = runCatching { s.remoteDevice?.address }.getOrNull()
        PortoDienst.huidig?.herrouteWatch()
        // Stuur meteen de huidige stand
        runCatching { stuur(null, Toestand.flow.value) }
        try {
            val inp = s.inputStream.bufferedReader()
            while (draait) {
                // Null means the watch closed the stream, which ends the session.
                val regel = inp.readLine() ?: break
                verwerk(regel)
            }
        } catch (e: Exception) {
            if (draait) Log.w(TAG, "watch weg: ${e.message}")
        }
        runCatching { s.close() }
        // With uit cleared, stuur returns at once until the next watch connects.
        socket = null; uit = null
        // Watch is weg: audio-route herstellen
        Geluidsroute.watchAdres = null
        PortoDienst.huidig?.herrouteWatch()
    }

    private fun verwerk(regel: String) {
        // Lines that are not valid JSON, and unknown "t" values, are dropped silently; a missing
        // "aan" or "watch" reads as false.
        runCatching {
            val j = JSONObject(regel)
            when (j.optString("t")) {
                "ptt" -> PortoDienst.huidig?.watchPtt(j.optBoolean("aan"))
                "audio" -> PortoDienst.huidig?.watchAudioDoel(j.optBoolean("watch"))
            }
        }
    }

    /** Stuur de huidige stand naar de watch als er iets veranderd is. */
    fun stuur(ctx: Context?, t: Toestand) {
        // Takes uit into a local, so a concurrent disconnect cannot null the stream halfway
        // through this send.
        val o = uit ?: return
        val watchLeden = ledenVoorWatch(t)
        // Kenmerk alleen op de velden die naar de watch gaan.
        val kenmerk = listOf(
            t.verbonden, t.kanaalNaam, t.kanaalId, t.spreker, t.bezet,
            t.zendt, t.ontvangt, t.geblokkeerd, t.beheerMelding,
            watchLeden.joinToString(",") { "${it.radioId}:${it.online}:${it.soort}:${it.extern}" },
        ).joinToString("|")
        // The fingerprint includes kanaalId, which is not in the JSON, so a channel-id change
        // alone still triggers a send.
        if (kenmerk == laatsteKenmerk) return
        laatsteKenmerk = kenmerk

        val ledenJson = JSONArray()
        watchLeden.forEach {
            ledenJson.put(JSONObject().apply {
                put("naam", it.naam); put("id", it.radioId)
                put("online", it.online); put("soort", it.soort)
                put("extern", it.extern)
            })
        }
        val b = JSONObject().apply {
            put("t", "stand")
            put("verbonden", t.verbonden)
            put("kanaal", t.kanaalNaam)
            put("spreker", t.spreker)
            put("bezet", t.bezet)
            put("zendt", t.zendt)
            put("ontvangt", t.ontvangt)
            put("geblokkeerd", t.geblokkeerd)
            put("melding", t.beheerMelding)
            put("leden", ledenJson)
        }
        // Locks the object so the first snapshot from bedien and sends from other threads never
        // interleave bytes within a line.
        runCatching { synchronized(this) {
            o.write((b.toString() + "\n").toByteArray())
            o.flush()
        } }.onFailure { Log.w(TAG, "stuur mislukt: ${it.message}") }
    }

    /**
     * De ledenlijst voor de watch. Bij verbinding wordt de eigen portofoon
     * toegevoegd als die er (op radio-id) nog niet in staat.
     */
    private fun ledenVoorWatch(t: Toestand): List<Lid> {
        val basis = t.leden
        // While disconnected the member list goes out unchanged, without a self entry.
        if (!t.verbonden) return basis
        // With a blank radioId the self entry is always appended; for example, a blank name and a
        // blank id give an extra entry named "Ik" with an empty id.
        if (t.radioId.isNotBlank() && basis.any { it.radioId == t.radioId }) return basis
        val naam = t.naam.ifBlank { "Ik" }
        val ik = Lid(0, "portofoon", naam, t.radioId, t.kanaalId, true)
        return basis + ik
    }
}

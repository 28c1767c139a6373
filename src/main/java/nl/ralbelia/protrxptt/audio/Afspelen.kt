/*
 * Plays incoming audio packets on one mono 16-bit AudioTrack from a background thread, and keeps
 * that track routed to the chosen output. ontvang passes packets through a Herschikker into a
 * bounded queue. The loop started by start drains that queue: it decodes each packet with a
 * decoder per samplerate, resamples to the track rate, applies gain and writes the result. The
 * loop switches between buffering (writing silence, or pausing in standby) and playing. stop
 * clears the loopt flag that the loop checks on every pass, and waits up to 1.5 s for the thread.
 */
package nl.ralbelia.protrxptt.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log
import java.util.HashMap
import java.util.concurrent.ArrayBlockingQueue
import nl.ralbelia.protrxptt.net.Protocol

/**
 * Speelt binnenkomende audiopakketten af en regelt OOK de uitvoerroute (toestel/oortjes/extern).
 *
 * [pauzeerStandby] pauzeert de uitvoer zolang er in standby gebufferd wordt; zodra de buffer weer
 * vol genoeg is, speelt de track vanzelf verder.
 */
class Afspelen(
    ctx: Context,
    private val boost: () -> Int,
    private val externBoost: () -> Int = { 1 },
    private val pauzeerStandby: () -> Boolean = { false },
) {
    private val audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Falls back to 48000 when the property is missing or not a number.
    private val toestelRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
        ?.toIntOrNull() ?: 48000

    // Holds at most 40 packets, because ontvang drops the oldest when the queue is full, which
    // bounds how far playback can lag behind.
    private val wachtrij = ArrayBlockingQueue<Pair<Protocol.AudioKop, ByteArray>>(40)
    private val prebuffer = 13      // pakketten in de wachtrij vóór het eerste afspelen
    private val herbuffer = 4       // pakketten na een onderloop (dropout herstellen)
    private val herschikker = Herschikker() // herschikt binnenkomende pakketten vóór het decoderen
    private var draad: Thread? = null
    @Volatile private var loopt = false
    @Volatile private var herpinGevraagd = false
    // Only the playback thread writes this. It becomes true when a packet is taken from the queue,
    // and false after more than 600 ms without one.
    @Volatile var ontvangt = false
        private set

    // Only sets a flag, so the reroute happens at the top of the playback loop's next pass.
    fun routeOpnieuw() { herpinGevraagd = true }

    companion object {
        /** Laatste samplerate waarop de AudioTrack werkt. */
        @Volatile var laatsteRate = 0
    }

    /**
     * Kies een mono AudioTrack. Probeert samplerates (eigen rate, 48k, 44.1k, 16k, 8k) en geeft de
     * eerste die echt initialiseert. `null` als geen enkele werkt — de aanroeper faalt dan juist i.p.v. stil.
     */
    private fun kiesTrack(): Pair<AudioTrack, Int>? {
        // distinct keeps a device rate of, say, 48000 from being tried twice.
        val kandidaten = (listOf(toestelRate, 48000, 44100, 16000, 8000)).distinct()
        for (rate in kandidaten) {
            val track = runCatching {
                val sb = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
                // A non-positive minimum skips this rate. The buffer holds at least 200 ms: rate/5
                // samples of 2 bytes each, so 19200 bytes at 48000, unless the minimum is larger.
                if (sb <= 0) null else AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(AudioFormat.Builder()
                        .setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(maxOf(sb, rate / 5 * 2))
                    .setTransferMode(AudioTrack.MODE_STREAM).build()
            }.getOrNull()
            if (track != null && track.state == AudioTrack.STATE_INITIALIZED) return track to rate
            // A track that was built but did not initialize is released before the next rate is
            // tried.
            runCatching { track?.release() }
        }
        return null
    }

    fun start() {
        loopt = true
        draad = Thread({
            // Any failure, including having no usable track, ends the thread with a logged error,
            // so no audio plays.
            runCatching {
            val (track, rate) = kiesTrack()
                ?: throw IllegalStateException("geen werkende AudioTrack — geen ondersteunde samplerate")
            laatsteRate = rate
            Log.i("Afspelen", "AudioTrack op $rate Hz")
            kiesUitgang(track)
            // Kiest de uitgang opnieuw zodra er audioapparaten bijkomen of verdwijnen.
            val wisselaar = object : AudioDeviceCallback() {
                override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) { kiesUitgang(track) }
                override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) { kiesUitgang(track) }
            }
            runCatching { audioManager.registerAudioDeviceCallback(wisselaar, null) }

            val decoders = HashMap<Int, Decoder>()                 // samplerate → decoder
            val hersamplers = HashMap<Int, Hersampler>()           // samplerate → hersampler naar track-rate
            // rate/50 samples is 20 ms, for example 960 at 48000. Writing it keeps the track fed
            // while buffering, and the blocking write paces the loop.
            val stil = ShortArray(rate / 50)                    // 20 ms stilte op de track-rate
            track.setVolume(1.0f)

            var laatsteOntvang = 0L
            var afspelen = false               // false = bufferen, true = afspelen
            var gespeeld = false               // al eens afgespeeld → kortere herbuffer
            var gepauzeerd = false

            try {
            track.play()
            while (loopt) {
                if (herpinGevraagd) { herpinGevraagd = false; kiesUitgang(track) }
                if (!afspelen) {
                    // The first start waits for 13 packets. After an underrun it waits for only 4,
                    // until 600 ms of silence resets gespeeld.
                    if (wachtrij.size >= (if (gespeeld) herbuffer else prebuffer)) {
                        // Resumes a track that was paused and flushed in standby.
                        if (gepauzeerd) { runCatching { track.play() }; gepauzeerd = false }
                        afspelen = true; gespeeld = true
                    } else {
                        if (ontvangt && System.currentTimeMillis() - laatsteOntvang > 600) { ontvangt = false; gespeeld = false }
                        if (!pauzeerStandby()) {
                            // Standby just ended: a paused track would block the write once full.
                            if (gepauzeerd) { runCatching { track.play() }; gepauzeerd = false }
                            track.write(stil, 0, stil.size)
                        } else {
                            // Standby: uitvoer pauzeren tot de buffer weer vol genoeg is.
                            if (!gepauzeerd) { runCatching { track.pause(); track.flush() }; gepauzeerd = true }
                            // Nothing is written in standby, so the sleep keeps the loop from
                            // spinning.
                            Thread.sleep(30)
                        }
                        continue
                    }
                }
                val item = wachtrij.poll()
                if (item == null) {
                    if (ontvangt && System.currentTimeMillis() - laatsteOntvang > 600) { ontvangt = false; gespeeld = false }
                    if (!pauzeerStandby()) track.write(stil, 0, stil.size)
                    // An empty queue sends the loop back to buffering until herbuffer packets have
                    // arrived.
                    afspelen = false
                } else {
                    ontvangt = true; laatsteOntvang = System.currentTimeMillis()
                    // If a packet fails, it is skipped, and the decoder for its samplerate is
                    // closed and removed so the next packet gets a fresh one.
                    runCatching {
                        val (kop, data) = item
                        val codec = kop.codec
                        val r = Codecs.samplerate(codec)
                        // Decoders and resamplers are created on the first packet of each
                        // samplerate and kept for the thread's lifetime.
                        val dec = decoders.getOrPut(r) { Decoder(codec) }
                        val hs = hersamplers.getOrPut(r) { Hersampler(r, rate) }
                        val pcm = dec.decodeer(data, kop.payloadVanaf)
                        if (pcm.isNotEmpty()) {
                            val uit = hs.verwerk(pcm, pcm.size)
                            // Gain is read for every packet, so a route change takes effect right
                            // away.
                            val versterking = if (Geluidsroute.externActief) externBoost() else boost()
                            if (versterking > 1) for (i in uit.indices)
                                // Clamps to the 16-bit range: 20000 × 2 = 40000 becomes 32767.
                                uit[i] = (uit[i] * versterking).coerceIn(-32768, 32767).toShort()
                            track.write(uit, 0, uit.size)
                        }
                    }.onFailure { decoders.remove(Codecs.samplerate(item.first.codec))?.let { runCatching { it.sluit() } } }
                }
            }
            } finally {
                // Runs even when the loop throws. Each step is wrapped so that one failure does
                // not skip the rest.
                runCatching { audioManager.unregisterAudioDeviceCallback(wisselaar) }
                runCatching { track.stop() }; runCatching { track.release() }
                decoders.values.forEach { runCatching { it.sluit() } }
            }
            }.onFailure { Log.e("Afspelen", "afspelen mislukt", it) }
        }, "afspelen").also { it.start() }
    }

    /** Routeert de AudioTrack naar de gekozen uitgang — gedeelde logica ([Geluidsroute.uitgang]). */
    private fun kiesUitgang(track: AudioTrack) = runCatching {
        Geluidsroute.synchroniseer(audioManager)
        // Any routing error is caught by runCatching, so playback continues on the current device.
        track.setPreferredDevice(Geluidsroute.uitgang(audioManager))
    }

    /** Eén inkomend pakket naar deze speler. Codec blijft in de AudioKop zelf. */
    fun ontvang(kop: Protocol.AudioKop, data: ByteArray) {
        // Bij een volle wachtrij valt het oudste pakket weg.
        for (item in herschikker.aanbieden(kop, data)) {
            // When the queue is full, poll removes the head, which is the oldest packet, and the
            // new one is offered again.
            if (!wachtrij.offer(item)) { wachtrij.poll(); wachtrij.offer(item) }
        }
    }

    // If the thread has not finished within 1500 ms, stop returns anyway and drops the reference.
    fun stop() { loopt = false; draad?.join(1500); draad = null }
}

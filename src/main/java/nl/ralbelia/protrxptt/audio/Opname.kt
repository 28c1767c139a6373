/*
 * Captures microphone audio on a background thread and passes it, encoded, to the zend callback.
 * start finds a working AudioRecord by trying sources and sample rates, and points it at the input
 * that Geluidsroute picks. It points it there again whenever audio devices are added or removed.
 * Each 20 ms read is boosted, resampled to the codec rate, faded in for the first two blocks,
 * gathered into codec-sized frames and handed to Encoder. The volatile loopt flag, set by start
 * and cleared by stop, is the only thing that ends the loop.
 */
package nl.ralbelia.protrxptt.audio

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.util.Log

/**
 * codecNu, when given, overrides codec and is read again before every read. The boost lambdas are
 * also read per block, so changes take effect mid-recording.
 */
class Opname(
    ctx: Context,
    private val codec: Int,
    private val kanaalId: Int,
    private val codecNu: (() -> Int)? = null,   // live gelezen: wisselt de codec tijdens de opname
    private val micBoost: () -> Int = { 1 },    // 1=x1, 2=x2 … live lezen
    private val micBoostExtern: () -> Int = { 1 }, // eigen boost voor een externe mic
    private val zend: (codecId: Int, kanaal: Int, payload: ByteArray) -> Unit,
) {
    // Volatile because stop writes it on the caller's thread while the recording thread reads it
    // each loop.
    @Volatile private var loopt = false
    private var draad: Thread? = null
    private val audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Falls back to 48000 when the property is absent or not numeric.
    private val toestelRate =
        audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toIntOrNull() ?: 48000

    // Toestellen (S200/S380/PD03) die als bron VOICE_RECOGNITION/VOICE_COMMUNICATION krijgen i.p.v. MIC.
    private val ruisMic = (Build.MODEL ?: "").let {
        // Case-insensitive substring match on Build.MODEL; a null model becomes an empty string
        // and never matches.
        it.contains("S200", true) || it.contains("S380", true) || it.contains("PD03", true)
    }
    /** Zoekt een werkende AudioRecord: probeert elke bron met elke samplerate.
     *  Geeft (record, rate, bron) terug, of null als niets initialiseert. */
    private fun kiesRecord(voorkeurBronnen: List<Int>): Triple<AudioRecord, Int, Int>? {
        // Preferred sources are tried first, with MIC and DEFAULT as fallbacks; distinct stops MIC
        // being tried twice when it is already preferred.
        val bronnen = (voorkeurBronnen + listOf(MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.DEFAULT)).distinct()
        // Rates are tried in this order; distinct drops the duplicate when the device rate is
        // itself 48000 or 44100.
        val rates = listOf(toestelRate, 48000, 44100, 16000, 8000).distinct()
        for (bron in bronnen) for (rate in rates) {
            val r = runCatching {
                val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                // The buffer is at least rate / 5 * 2 bytes, which is 200 ms of 16-bit mono: at
                // 48000 Hz that is 19200 bytes, or 9600 samples. A throwing constructor becomes
                // null through runCatching.
                if (min <= 0) null else AudioRecord(bron, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(min, rate / 5 * 2))
            }.getOrNull()
            // The first initialized source/rate pair wins; any instance that did not initialize is
            // released before the next try.
            if (r != null && r.state == AudioRecord.STATE_INITIALIZED) return Triple(r, rate, bron)
            runCatching { r?.release() }
        }
        return null
    }

    fun start() {
        loopt = true
        draad = Thread({
            try {
                // Kies eerst de juiste ingang (telefoon-mic vs earbuds-mic), laad die in AudioRecord.
                Geluidsroute.synchroniseer(audioManager)
                val voorkeur = when {
                    !Geluidsroute.telefoon && Geluidsroute.btAanwezig(audioManager) ->
                        listOf(MediaRecorder.AudioSource.VOICE_COMMUNICATION)  // BT-earbuds
                    ruisMic ->
                        listOf(MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                    else -> listOf(MediaRecorder.AudioSource.MIC)
                }
                // When no pair works, this throws to the outer catch, which logs the error and
                // lets the thread end.
                val (record, sourceRate, bron) = kiesRecord(voorkeur)
                    ?: throw IllegalStateException("geen werkende AudioRecord — mic ondersteunt geen samplerate/bron (of geen mic-toestemming)")
                laatsteRate = sourceRate; laatsteBron = bronNaam(bron)
                Log.i("Opname", "AudioRecord op $sourceRate Hz, bron ${laatsteBron}")
                // The device callback below repeats this resync-and-reapply step, so the recording
                // follows earbuds being plugged in or removed.
                kiesIngang(record)
                // Wisselt Android zelf de ingang (bv. earbuds aangesloten/losgekoppeld), kies dan opnieuw.
                val deviceCb = object : AudioDeviceCallback() {
                    override fun onAudioDevicesAdded(d: Array<AudioDeviceInfo>) {
                        Geluidsroute.synchroniseer(audioManager); kiesIngang(record)
                    }
                    override fun onAudioDevicesRemoved(d: Array<AudioDeviceInfo>) {
                        Geluidsroute.synchroniseer(audioManager); kiesIngang(record)
                    }
                }
                runCatching { audioManager.registerAudioDeviceCallback(deviceCb, null) }

                var encoder = Encoder(codecNu?.invoke() ?: codec)
                var codecRate = Codecs.samplerate(encoder.codec)
                var hsamp = Hersampler(sourceRate, codecRate)
                var frame = Codecs.frame(encoder.codec)
                // For example, 48000 Hz gives 960 samples per read.
                val chunk = sourceRate / 50                      // 20 ms bij de opnamerate
                val buf = ShortArray(chunk)
                // acc holds resampled samples across reads until a whole codec frame is available;
                // leftovers carry over to the next read.
                val acc = ArrayList<Short>(frame * 2)
                try {
                    record.startRecording()
                    var warmGefade = 0                          // aantal blokken met fade-in
                    while (loopt) {
                        // Live codec-wissel: nieuwe encoder, hersampler en framegrootte.
                        val gewenst = codecNu?.invoke() ?: codec
                        // Samples left from the old codec are dropped, because they are at the old
                        // codec's rate and frame size.
                        if (gewenst != encoder.codec) {
                            runCatching { encoder.sluit() }
                            encoder = Encoder(gewenst)
                            codecRate = Codecs.samplerate(encoder.codec)
                            hsamp = Hersampler(sourceRate, codecRate)
                            frame = Codecs.frame(encoder.codec)
                            acc.clear()
                        }
                        val n = record.read(buf, 0, chunk)
                        // Negative values are AudioRecord error codes; nothing is appended for
                        // them, and a 20 ms pause keeps a failing read from spinning.
                        if (n <= 0) { if (n < 0) Thread.sleep(20); continue }
                        // Mic-boost in het short-domein; verzadigt op de grenzen in plaats van over te lopen.
                        val bst = if (Geluidsroute.externActief) micBoostExtern() else micBoost()
                        if (bst > 1) for (i in 0 until n) {
                            // For example, a sample of 20000 with boost 2 gives 40000, which is
                            // clamped to 32767.
                            buf[i] = (buf[i].toInt() * bst).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                        }
                        // Hersample naar de codec-rate
                        var s = hsamp.verwerk(buf, n)
                        // Fade-in over de eerste twee blokken tegen een klik bij de start.
                        if (warmGefade < 2) {
                            // The gain rises linearly across both blocks: block 0 goes from 0 to
                            // just under 0.5, and block 1 from 0.5 to just under 1. With a
                            // 4-sample block, block 0 is scaled by 0, 0.125, 0.25 and 0.375.
                            for (i in s.indices) s[i] = (s[i] * (warmGefade * s.size + i) / (2.0 * s.size)).toInt().toShort()
                            warmGefade++
                        }
                        for (v in s) acc.add(v)
                        while (acc.size >= frame) {
                            val blok = ShortArray(frame) { acc[it] }
                            // Removes the frame just copied from the front, keeping any surplus
                            // samples in order.
                            repeat(frame) { acc.removeAt(0) }
                            // codeer may return any number of packets; each is sent tagged with
                            // the current codec and kanaalId.
                            for (pkt in encoder.codeer(blok)) zend(encoder.codec, kanaalId, pkt)
                        }
                    }
                } finally {
                    // Runs whether the loop ended through loopt or an exception; each release step
                    // is isolated, so one failure does not skip the rest.
                    runCatching { audioManager.unregisterAudioDeviceCallback(deviceCb) }
                    runCatching { record.stop() }
                    runCatching { record.release() }
                    runCatching { encoder.sluit() }
                }
            } catch (t: Throwable) { Log.e("Opname", "opname mislukt", t) }
        }, "opname").also { it.start() }
    }

    /** Stelt de voorkeursingang van de AudioRecord in volgens Geluidsroute. */
    private fun kiesIngang(record: AudioRecord) {
        // Failures from the lookup or setPreferredDevice are ignored, leaving the record on its
        // current input.
        runCatching { record.setPreferredDevice(Geluidsroute.ingang(audioManager)) }
    }

    fun stop() {
        loopt = false
        // Waits at most 1.5 s; draad is cleared even if the thread is still finishing its last
        // read.
        draad?.join(1500)
        draad = null
    }

    companion object {
        /**
         * Shared by all instances, so these show the values from the most recent start that found
         * a record.
         */
        @Volatile var laatsteRate: Int = 0
        @Volatile var laatsteBron: String = ""

        /**
         * Gives a readable name for the log and laatsteBron; unknown sources show their numeric
         * value.
         */
        private fun bronNaam(bron: Int): String = when (bron) {
            MediaRecorder.AudioSource.VOICE_COMMUNICATION -> "VOICE_COMMUNICATION"
            MediaRecorder.AudioSource.VOICE_RECOGNITION -> "VOICE_RECOGNITION"
            MediaRecorder.AudioSource.MIC -> "MIC"
            MediaRecorder.AudioSource.DEFAULT -> "DEFAULT"
            else -> "bron $bron"
        }
    }
}

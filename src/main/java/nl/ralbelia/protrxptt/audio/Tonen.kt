/*
 * Plays short signalling sounds. Numbered preset beeps go through ToneGenerator, and two
 * synthesized sounds, an alarm and a roger chirp, are built as 16 kHz mono 16-bit PCM and played
 * from a static AudioTrack. Every sound is fire-and-forget: the player is created per call,
 * started, and released later by a task posted on the main-looper handler hoofd, with all errors
 * swallowed.
 */
package nl.ralbelia.protrxptt.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import kotlin.math.sin

/**
 * Ingebouwde PTT-tonen.
 * 'voorbeeld' speelt een toon af om te beluisteren.
 */
object Tonen {

    /**
     * Display names by index. Index n maps to the GELUID entry with key n, and index 0 has no
     * entry, so it stays silent.
     */
    val NAMEN = listOf(
        "Geen", "Korte piep", "Dubbele piep", "Bevestiging (op)", "Afsluiter (af)",
        "Prompt", "Pip (hoog)", "Roger (chirp)", "Zachte bevestiging", "DTMF-toets",
        "Alarmtik"
    )

    // ToneGenerator: index -> (toontype, duur in ms)
    private val GELUID = mapOf(
        1 to Pair(ToneGenerator.TONE_PROP_BEEP, 80),
        2 to Pair(ToneGenerator.TONE_PROP_BEEP2, 120),
        3 to Pair(ToneGenerator.TONE_PROP_ACK, 120),
        4 to Pair(ToneGenerator.TONE_PROP_NACK, 150),
        5 to Pair(ToneGenerator.TONE_PROP_PROMPT, 100),
        6 to Pair(ToneGenerator.TONE_CDMA_PIP, 100),
        7 to Pair(ToneGenerator.TONE_CDMA_ABBR_ALERT, 150),
        8 to Pair(ToneGenerator.TONE_CDMA_CONFIRM, 100),
        9 to Pair(ToneGenerator.TONE_DTMF_1, 120),
        10 to Pair(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 120)
    )

    /**
     * Main-looper handler shared by all methods for the delayed release of players.
     */
    private val hoofd = Handler(Looper.getMainLooper())

    fun speel(index: Int) {
        val f = GELUID[index] ?: return // 0 of onbekend = geen geluid
        val (tone, ms) = f
        try {
            // A new generator at volume 100 is made on every call, so overlapping calls each get
            // their own instance.
            val g = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
            g.startTone(tone, ms)
            // Release is delayed by the tone length plus 120 ms so the tone is not cut off. Index
            // 4, for example, plays for 150 ms and is released at 270 ms.
            hoofd.postDelayed({ try { g.release() } catch (_: Throwable) { } }, ms + 120L)
        } catch (_: Throwable) { }
    }

    fun voorbeeld(index: Int) = speel(index)

    /**
     * Alarm: drie korte hoge tjiptoontjes (3100 Hz) van 0,18 s elk met een
     * pauze van 0,11 s ertussen, afgespeeld als alarmgeluid.
     */
    fun alarm() {
        try {
            val sample = 16000
            val toon = (sample * 0.18).toInt()     // 2880 samples per tjiptoon
            val pauze = (sample * 0.11).toInt()    // 1760 samples stilte
            val totaal = toon * 3 + pauze * 2      // 12160 samples (0,76 s)
            val data = ShortArray(totaal)
            var i = 0
            for (toonIndex in 0 until 3) {
                for (n in 0 until toon) {
                    // korte fade in/uit om klikken te voorkomen (4 ms)
                    val fade = minOf(n, toon - 1 - n, 64).toDouble() / 64.0
                    // fade ramps linearly over the first and last 64 samples (4 ms). At n = 32 it
                    // is 0.5, which halves the 0.9 amplitude.
                    val sample = sin(2.0 * Math.PI * 3100.0 * n / 16000.0) *
                        0.9 * fade.coerceIn(0.0, 1.0)
                    // Scaled to 16-bit, a full fade gives a peak of about 0.9 × 32767 ≈ 29490.
                    data[i++] = (sample * Short.MAX_VALUE).toInt().toShort()
                }
                if (toonIndex < 2) {
                    // The array starts zeroed, so skipping the index leaves silence.
                    i += pauze   // pauze tussen de tjiptoontjes
                }
            }
            // The buffer size is in bytes, two per 16-bit sample, so 12160 samples give 24320
            // bytes. MODE_STATIC needs the whole buffer written before play.
            val track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(16000)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build())
                .setBufferSizeInBytes(data.size * 2)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build()
            track.write(data, 0, data.size)
            track.play()
            // opruimen na ongeveer de duur van het geluid (0,76 s + marge)
            hoofd.postDelayed({
                // Runs 910 ms after start, 150 ms after the 0.76 s sound ends. Stop and release
                // are guarded separately, so release still runs if stop throws.
                try { track.stop() } catch (_: Throwable) { }
                try { track.release() } catch (_: Throwable) { }
            }, 910L)
        } catch (_: Throwable) { }
    }

    /**
     * Roger-chirp: korte opgaande 2-toons bevestiging (520 Hz, dan 990 Hz),
     * afgespeeld als media.
     */
    fun rogerbeep() {
        try {
            val sample = 16000
            val per = 2000      // 125 ms per toon
            // Two tones back to back make 4000 samples, 250 ms in total.
            val data = ShortArray(per * 2)
            var i = 0
            for (toon in 0..1) {
                val f = if (toon == 0) 520.0 else 990.0   // laag -> hoog = "roger"
                // Half scale gives a peak of about 16383, quieter than the alarm's 0.9.
                val amp = 0.5
                // n restarts at 0 for the second tone, so its phase starts fresh. The 64-sample
                // fade at both ends of each tone keeps that jump from clicking.
                for (n in 0 until per) {
                    val fade = minOf(n, per - 1 - n, 64).toDouble() / 64.0
                    val s = sin(2.0 * Math.PI * f * n / sample) * amp * fade.coerceIn(0.0, 1.0)
                    data[i++] = (s * Short.MAX_VALUE).toInt().toShort()
                }
            }
            // Routed with USAGE_MEDIA rather than the alarm usage that alarm uses.
            val track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(sample)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build())
                .setBufferSizeInBytes(data.size * 2)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build()
            track.write(data, 0, data.size)
            track.play()
            // Cleanup runs after 350 ms, 100 ms after the 250 ms chirp ends.
            hoofd.postDelayed({
                try { track.stop() } catch (_: Throwable) { }
                try { track.release() } catch (_: Throwable) { }
            }, 350L)
        } catch (_: Throwable) { }
    }
}

// Device stand-in (Robolectric host for the app): the device's microphone (WAV files into AudioRecord), speaker (AudioTrack
// out) and the audio devices a user plugs in or pairs.
package stubs.device

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.log10

/** 16-bit PCM WAV files. */
object Wav {
    class Pcm(val rate: Int, val samples: ShortArray) { val seconds get() = samples.size.toDouble() / rate }

    /** Reads a PCM WAV (8/16/24/32-bit integer or 32-bit float, any channel count) as mono 16-bit. */
    @JvmStatic fun read(f: File): Pcm {
        val b = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        require(b.remaining() >= 12 && String(ByteArray(4).also { b.get(it) }) == "RIFF") { "$f is not a RIFF/WAV file" }
        b.int; require(String(ByteArray(4).also { b.get(it) }) == "WAVE") { "$f is not a WAV file" }
        var rate = 0; var ch = 1; var bits = 16; var fmt = 1; var data: ByteBuffer? = null
        while (b.remaining() >= 8) {
            val id = String(ByteArray(4).also { b.get(it) }); val len = b.int
            val body = b.slice().order(ByteOrder.LITTLE_ENDIAN).limit(minOf(len, b.remaining())) as ByteBuffer
            when (id) {
                "fmt " -> { fmt = body.short.toInt(); ch = body.short.toInt(); rate = body.int; body.int; body.short; bits = body.short.toInt()
                    if (fmt == 0xFFFE && len >= 26) { body.position(24); fmt = body.short.toInt() } }
                "data" -> data = body
            }
            b.position(minOf(b.limit(), b.position() + len + (len and 1)))
        }
        val d = data ?: error("$f has no data chunk")
        require(rate > 0) { "$f has no fmt chunk" }
        val bps = bits / 8
        val frames = d.remaining() / (bps * ch)
        val out = ShortArray(frames)
        for (i in 0 until frames) {
            var sum = 0.0
            for (c in 0 until ch) sum += when {
                fmt == 3 && bits == 32 -> d.float.toDouble()
                bits == 8 -> ((d.get().toInt() and 0xFF) - 128) / 128.0
                bits == 16 -> d.short / 32768.0
                bits == 24 -> { val x = (d.get().toInt() and 0xFF) or ((d.get().toInt() and 0xFF) shl 8) or (d.get().toInt() shl 16); x / 8388608.0 }
                bits == 32 -> d.int / 2147483648.0
                else -> error("$f: $bits-bit samples not supported")
            }
            out[i] = (sum / ch * 32767).toInt().coerceIn(-32768, 32767).toShort()
        }
        return Pcm(rate, out)
    }

    /** Writes mono 16-bit PCM [samples] at [rate] to [f]. */
    @JvmStatic fun write(f: File, rate: Int, samples: ShortArray, count: Int = samples.size) {
        f.absoluteFile.parentFile?.mkdirs()
        val b = ByteBuffer.allocate(44 + count * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + count * 2).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(count * 2)
        for (i in 0 until count) b.putShort(samples[i])
        f.writeBytes(b.array())
    }

    /** Peak level of [s] in dBFS (-inf for silence shown as -99). */
    @JvmStatic fun peakDb(peak: Int) = if (peak <= 0) -99.0 else 20 * log10(peak / 32768.0)
}

/**
 * The device's microphone. [install] makes every AudioRecord read from it (Robolectric's AudioRecord source); reads
 * block in real time like a real microphone (a read of n frames takes n / rate seconds) and deliver, at the record's
 * own sample rate, the queued WAV sound ([play]) and silence after it. Queued sound waits until a recording reads it.
 */
object Mic {
    private val queue = java.util.ArrayDeque<Pair<String, Wav.Pcm>>()
    private var current: Pair<String, Wav.Pcm>? = null
    private var pos = 0.0
    @Volatile var report: (String) -> Unit = {}

    @JvmStatic fun install() {
        ShadowAudioRecord.setSourceProvider { record -> Source(record) }
    }

    /** Queues the sound of [wav] for the microphone. */
    @JvmStatic fun play(wav: File): Wav.Pcm {
        val pcm = Wav.read(wav)
        synchronized(this) { queue.add(wav.name to pcm) }
        return pcm
    }

    /** Drops queued and current sound: only silence from now on. */
    @JvmStatic fun silence() = synchronized(this) { queue.clear(); current = null }

    /** Next sample at [rate] (linear interpolation over the WAV's own rate); 0 when no sound is queued. */
    private fun next(rate: Int): Short = synchronized(this) {
        val c = current ?: queue.poll()?.also { current = it; pos = 0.0; report("mic: ${it.first} starts (${"%.2f".format(it.second.seconds)} s)") }
            ?: return 0
        val s = c.second.samples
        val i = pos.toInt()
        if (i >= s.size) {
            report("mic: ${c.first} done"); current = null
            return next(rate)
        }
        val frac = pos - i
        val v = if (i + 1 < s.size) s[i] * (1 - frac) + s[i + 1] * frac else s[i].toDouble()
        pos += c.second.rate.toDouble() / rate
        v.toInt().toShort()
    }

    private class Source(val record: AudioRecord) : ShadowAudioRecord.AudioRecordSource {
        private var startNs = 0L
        private var frames = 0L
        private fun pace(n: Int) {
            val rate = record.sampleRate.coerceAtLeast(1)
            if (startNs == 0L) startNs = MainLoop.wallNanos()
            frames += n
            val dueNs = startNs + frames * 1_000_000_000L / rate
            val wait = (dueNs - MainLoop.wallNanos()) / 1_000_000
            if (wait > 0) Thread.sleep(wait)
        }
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            val ch = record.channelCount.coerceAtLeast(1)
            var i = 0
            while (i + ch <= sizeInShorts) { val v = next(record.sampleRate); repeat(ch) { audioData[offsetInShorts + i++] = v } }
            pace(sizeInShorts / ch)
            return i
        }
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            val sh = ShortArray(sizeInBytes / 2)
            val n = readInShortArray(sh, 0, sh.size, isBlocking)
            for (k in 0 until n) { audioData[offsetInBytes + 2 * k] = sh[k].toByte(); audioData[offsetInBytes + 2 * k + 1] = (sh[k].toInt() shr 8).toByte() }
            return n * 2
        }
        override fun readInFloatArray(audioData: FloatArray, offsetInFloats: Int, sizeInFloats: Int, isBlocking: Boolean): Int {
            val sh = ShortArray(sizeInFloats)
            val n = readInShortArray(sh, 0, sh.size, isBlocking)
            for (k in 0 until n) audioData[offsetInFloats + k] = sh[k] / 32768f
            return n
        }
        override fun readInDirectBuffer(audioBuffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
            val b = ByteArray(sizeInBytes)
            val n = readInByteArray(b, 0, sizeInBytes, isBlocking)
            audioBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).also { it.clear() }.put(b, 0, n)
            return n
        }
    }
}

/**
 * The device's audio devices: the built-in speaker and mic, and what a user plugs in or pairs ([change]): a wired headset
 * or a Bluetooth (SCO) headset, each an output, an input and a communication device, or the speaker. AudioManager's
 * device callbacks hear each change, as on a device. A track plays on its preferred device, else on the output that
 * came last (where the system routes).
 */
object AudioDevices {
    private val kinds = mapOf("speaker" to AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "wired" to AudioDeviceInfo.TYPE_WIRED_HEADSET,
        "bluetooth" to AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
    private val names = mapOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER to "speaker", AudioDeviceInfo.TYPE_WIRED_HEADSET to "wired headset",
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO to "Bluetooth headset")
    private var am: AudioManager? = null
    private val outputs = ArrayList<AudioDeviceInfo>()
    private val inputs = HashMap<Int, AudioDeviceInfo>()

    /** A device with the built-in speaker and mic (Device.powerOn). */
    @JvmStatic fun install(ctx: Context) {
        am = ctx.getSystemService(AudioManager::class.java); outputs.clear(); inputs.clear()
        shadowOf(am).addInputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build(), false)
        change("speaker", true)
    }

    fun name(type: Int) = names[type] ?: "device type $type"

    /** Plugs in ([add]) or out a device of [kind] (speaker, wired, bluetooth); returns what changed. */
    @JvmStatic fun change(kind: String, add: Boolean): String {
        val type = kinds[kind] ?: throw IllegalArgumentException("output kind is ${kinds.keys.joinToString("|")}")
        val sh = shadowOf(am ?: error("no device"))
        if (add) {
            if (outputs.any { it.type == type }) return "${name(type)} is already there"
            val out = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
            outputs.add(out); sh.addOutputDevice(out, true); sh.addAvailableCommunicationDevice(out, true)
            if (type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) AudioDeviceInfoBuilder.newBuilder().setType(type).build().let { inputs[type] = it; sh.addInputDevice(it, true) }
        } else {
            val out = outputs.firstOrNull { it.type == type } ?: return "no ${name(type)} to remove"
            outputs.remove(out); sh.removeOutputDevice(out, true); sh.removeAvailableCommunicationDevice(out, true)
            inputs.remove(type)?.let { sh.removeInputDevice(it, true) }
        }
        return "${name(type)} ${if (add) "added" else "removed"}; ${list()}"
    }

    /** The outputs there now. */
    @JvmStatic fun list() = "outputs: " + outputs.joinToString { name(it.type) }.ifEmpty { "none" }

    /** Where [t] plays: its preferred device, else the output that came last. */
    fun route(t: AudioTrack): String = (runCatching { t.preferredDevice }.getOrNull() ?: outputs.lastOrNull())?.let { name(it.type) } ?: "no output"
}

/**
 * The device's speaker: receives what every AudioTrack plays (through [DeviceAudioTrack]), reports each stretch of sound
 * ("sound 1.20 s, peak -6.0 dBFS, track 2 at 48000 Hz") and, between [record] and [stop], mixes all tracks on one
 * real-time line into a 48 kHz mono WAV file. Streaming writes block in real time as on a device (at most the track's
 * buffer ahead of the play position).
 */
object Speaker {
    const val RATE = 48000
    private const val LOUD = 300            // about -40 dBFS
    private const val GAP_NS = 300_000_000L // silence that ends a stretch of sound

    @Volatile var report: (String) -> Unit = {}
    private var recFile: File? = null
    private var recStartNs = 0L
    private var mix = IntArray(0)
    private var mixLen = 0
    private var nextId = 1

    /** Per-track state. */
    internal class Track(val id: Int) {
        var startNs = 0L; var frames = 0L
        var loudSinceNs = 0L; var lastLoudNs = 0L; var peak = 0
        var staticData: ShortArray? = null
        var route = ""
    }
    private val tracks = java.util.WeakHashMap<AudioTrack, Track>()

    /** Stretches of sound reported so far. */
    @Volatile var stretches = 0; private set

    /** Starts mixing everything played into [file] (written by [stop]). */
    @JvmStatic fun record(file: File) = synchronized(this) { recFile = file; recStartNs = MainLoop.wallNanos(); mix = IntArray(RATE * 10); mixLen = 0 }

    /** Ends a recording: writes the WAV file; returns "file: seconds" or null when not recording. */
    @JvmStatic fun stop(): String? = synchronized(this) {
        val f = recFile ?: return null
        recFile = null
        val len = maxOf(mixLen, ((MainLoop.wallNanos() - recStartNs) * RATE / 1_000_000_000L).toInt()).coerceAtMost(mix.size)
        val out = ShortArray(len) { mix[it].coerceIn(-32768, 32767).toShort() }
        Wav.write(f, RATE, out)
        "${f.path}: ${"%.2f".format(len.toDouble() / RATE)} s, peak ${"%.1f".format(Wav.peakDb(peak(out)))} dBFS"
    }

    private fun track(t: AudioTrack) = tracks.getOrPut(t) { Track(nextId++) }

    private fun peak(s: ShortArray) = s.maxOfOrNull { abs(it.toInt()) } ?: 0

    /** Reports a stretch of sound of [secs] seconds with [peak] from [track] at [rate], played on [route]. */
    private fun heard(secs: Double, peak: Int, track: String, rate: Int, route: String) {
        stretches++
        report("speaker: sound ${"%.2f".format(secs)} s, peak ${"%.1f".format(Wav.peakDb(peak))} dBFS ($track, $rate Hz, on $route)")
    }

    private fun isStatic(t: AudioTrack) = runCatching {
        AudioTrack::class.java.getDeclaredField("mDataLoadMode").apply { isAccessible = true }.getInt(t) == AudioTrack.MODE_STATIC
    }.getOrDefault(false)

    /** PCM from a track; [blocking] writes are paced. Called by [DeviceAudioTrack] on the app's thread. */
    internal fun written(t: AudioTrack, pcm: ShortArray, off: Int, n: Int, blocking: Boolean) {
        val ch = t.channelCount.coerceAtLeast(1)
        val rate = t.sampleRate.coerceAtLeast(1)
        val mono = ShortArray(n / ch) { i -> var s = 0; for (c in 0 until ch) s += pcm[off + i * ch + c]; (s / ch).toShort() }
        var sleepMs = 0L
        synchronized(this) {
            val tr = track(t)
            if (isStatic(t)) { tr.staticData = (tr.staticData ?: ShortArray(0)) + mono; return }
            val now = MainLoop.wallNanos()
            // underrun (or first write): the track plays from now on
            if (tr.startNs == 0L || tr.startNs + tr.frames * 1_000_000_000L / rate < now) { tr.startNs = now; tr.frames = 0 }
            val atNs = tr.startNs + tr.frames * 1_000_000_000L / rate
            tr.frames += mono.size
            take(tr, t, mono, rate, atNs)
            if (blocking && t.playState == AudioTrack.PLAYSTATE_PLAYING) {
                val bufFrames = runCatching { t.bufferSizeInFrames }.getOrDefault(rate / 5).coerceAtLeast(rate / 50)
                val aheadNs = (tr.frames - bufFrames) * 1_000_000_000L / rate - (now - tr.startNs)
                if (aheadNs > 0) sleepMs = aheadNs / 1_000_000
            }
        }
        if (sleepMs > 0) Thread.sleep(sleepMs)
    }

    /** A track starts playing: a static track's whole sound is played now. */
    internal fun played(t: AudioTrack) = synchronized(this) {
        val tr = track(t)
        val d = tr.staticData ?: return
        val now = MainLoop.wallNanos()
        take(tr, t, d, t.sampleRate, now)
        val peak = peak(d)
        if (peak > LOUD) heard(d.size.toDouble() / t.sampleRate, peak, "static track ${tr.id}", t.sampleRate, AudioDevices.route(t))
        tr.loudSinceNs = 0
    }

    private fun take(tr: Track, t: AudioTrack, mono: ShortArray, rate: Int, atNs: Long) {
        val peak = peak(mono)
        val endNs = atNs + mono.size * 1_000_000_000L / rate
        if (peak > LOUD) {
            if (tr.loudSinceNs == 0L) { tr.loudSinceNs = atNs; tr.peak = 0; tr.route = AudioDevices.route(t) }
            tr.peak = maxOf(tr.peak, peak); tr.lastLoudNs = endNs
        } else if (tr.loudSinceNs != 0L && atNs - tr.lastLoudNs > GAP_NS) end(tr, t)
        if (recFile != null) {
            val start = ((atNs - recStartNs) * RATE / 1_000_000_000L).toInt()
            val n = (mono.size.toLong() * RATE / rate).toInt()
            if (start >= 0 && start + n < RATE * 3600) {
                if (start + n > mix.size) mix = mix.copyOf(maxOf(mix.size * 2, start + n + RATE))
                for (k in 0 until n) mix[start + k] += mono[minOf(mono.size - 1, (k.toLong() * rate / RATE).toInt())].toInt()
                mixLen = maxOf(mixLen, start + n)
            }
        }
    }

    private fun end(tr: Track, t: AudioTrack) {
        heard((tr.lastLoudNs - tr.loudSinceNs) / 1e9, tr.peak, "track ${tr.id}", t.sampleRate, tr.route)
        tr.loudSinceNs = 0
    }

    /** Ends stretches of sound whose track has gone quiet (or stopped writing); call now and then (the run loop does). */
    @JvmStatic fun poll() = synchronized(this) {
        val now = MainLoop.wallNanos()
        for ((t, tr) in tracks.entries.toTypedArray()) if (tr.loudSinceNs != 0L && now - tr.lastLoudNs > GAP_NS) end(tr, t)
    }
}

/**
 * AudioTrack as the device's audio output: writes of 16-bit PCM (short[] and byte[]) go to [Speaker] (Robolectric
 * ignores short[] writes). Register with @Config(shadows = [DeviceAudioTrack::class]).
 */
@Implements(AudioTrack::class)
class DeviceAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var real: AudioTrack

    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int {
        Speaker.written(real, audioData, offsetInShorts, sizeInShorts, isBlocking)
        return sizeInShorts
    }

    @Implementation
    override fun native_write_byte(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean): Int {
        if (format == AudioFormat.ENCODING_PCM_16BIT || format == AudioFormat.ENCODING_DEFAULT) {
            val sh = ShortArray(sizeInBytes / 2) { ((audioData[offsetInBytes + 2 * it].toInt() and 0xFF) or (audioData[offsetInBytes + 2 * it + 1].toInt() shl 8)).toShort() }
            Speaker.written(real, sh, 0, sh.size, isBlocking)
        }
        return sizeInBytes
    }

    @Implementation
    override fun play() {
        super.play()
        Speaker.played(real)
    }
}

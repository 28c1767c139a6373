/*
 * Encodes 16-bit mono PCM blocks into AMR frames with an encoder from Codecs.maakCodec, configured
 * for the codec's sample rate and bitrate. The constructor configures and starts it, and codeer
 * queues one block, then drains whatever output is ready. sluit stops and releases it, after which
 * codeer returns an empty list.
 */
package nl.ralbelia.protrxptt.audio

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaFormat
import nl.ralbelia.protrxptt.net.Protocol.Codec

/** Codeert PCM 16-bit mono → AMR. Lukt het aanmaken van de codec niet, dan levert codeer niets op. */
class Encoder(gewenst: Int) {
    // PCM (4) wordt gecodeerd als AMR-NB (3)
    var codec = if (gewenst == Codec.PCM_8K) Codec.AMR_NB_5900 else gewenst
        private set
    private var mc: MediaCodec? = null
    private val info = MediaCodec.BufferInfo()
    /**
     * Presentation time in microseconds, advanced 20_000 (20 ms) only when a block is actually
     * queued.
     */
    private var pts = 0L

    init {
        try {
            val fmt = MediaFormat.createAudioFormat(Codecs.mime(codec), Codecs.samplerate(codec), 1)
            fmt.setInteger(MediaFormat.KEY_BIT_RATE, Codecs.bitrate(codec))
            fmt.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            mc = Codecs.maakCodec(Codecs.mime(codec), true).also {
                // On a configure or start failure the codec is released before rethrowing, so the
                // outer catch leaves mc null.
                try { it.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); it.start() } catch (e: Throwable) { it.release(); throw e }
            }
        } catch (_: Throwable) { mc = null }
    }

    /** Codeert één PCM-blok → lijst van AMR-frames. */
    fun codeer(frame: ShortArray): List<ByteArray> {
        val c = mc ?: return emptyList()
        val frames = ArrayList<ByteArray>()
        // If no input buffer frees within 20 ms, this block is not queued but pending output is
        // still drained.
        val inIdx = c.dequeueInputBuffer(20_000)
        if (inIdx >= 0) {
            val ib = c.getInputBuffer(inIdx) ?: return emptyList()
            ib.clear(); for (s in frame) ib.putShort(s)
            // Byte size is two per sample, e.g. 320 samples at 16 kHz gives 640 bytes.
            c.queueInputBuffer(inIdx, 0, frame.size * 2, pts, 0); pts += 20_000
        }
        // Timeout 0 takes only output already ready, so frames for this block may arrive in a
        // later call.
        var outIdx = c.dequeueOutputBuffer(info, 0)
        while (outIdx >= 0) {
            val ob = c.getOutputBuffer(outIdx) ?: break
            val data = ByteArray(info.size); ob.position(info.offset); ob.get(data)
            // Codec-config buffers and empty buffers are not returned as frames.
            if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && data.isNotEmpty()) frames.add(data)
            c.releaseOutputBuffer(outIdx, false)
            outIdx = c.dequeueOutputBuffer(info, 0)
        }
        return frames
    }

    fun sluit() { try { mc?.stop() } catch (_: Throwable) {} ; try { mc?.release() } catch (_: Throwable) {} ; mc = null }
}

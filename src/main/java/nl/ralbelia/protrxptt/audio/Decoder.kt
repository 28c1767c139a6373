package nl.ralbelia.protrxptt.audio

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import nl.ralbelia.protrxptt.net.Protocol.Codec

/**
 * Decodeert AMR (AMR-WB of AMR-NB) → PCM 16-bit mono in 20 ms-blokken.
 * Bij codec PCM (4) wordt geen codec gebruikt en zijn de binnenkomende bytes al PCM.
 */
class Decoder(val codec: Int) {
    private var mc: MediaCodec? = null
    private val info = MediaCodec.BufferInfo()
    private var pts = 0L

    init {
        // mc stays null for codec 4, where decodeer reads the input as raw PCM, and when creating
        // or starting the codec fails, where decodeer returns nothing.
        if (codec != Codec.PCM_8K) {
            // Mislukt het aanmaken of starten van de codec, dan blijft mc null.
            val fmt = MediaFormat.createAudioFormat(Codecs.mime(codec), Codecs.samplerate(codec), 1)
            mc = try {
                Codecs.maakCodec(Codecs.mime(codec), false).also {
                    try { it.configure(fmt, null, null, 0); it.start() } catch (e: Throwable) { it.release(); throw e }
                }
            } catch (_: Throwable) { null }
        }
    }

    /** Resterende [data] vanaf [vanaf] → PCM-samples. Bij codec PCM (4) wordt de data als little-endian PCM gelezen. */
    fun decodeer(data: ByteArray, vanaf: Int): ShortArray {
        val c = mc ?: run {  // geen codec: data is ruwe PCM (little-endian)
            // AMR without a working codec would play as noise, so it gives nothing.
            if (codec != Codec.PCM_8K) return ShortArray(0)
            // Requires vanaf ≤ data.size. An odd trailing byte is dropped: 7 bytes from 0 give 3
            // samples.
            val n = (data.size - vanaf) / 2
            val bb = ByteBuffer.wrap(data, vanaf, n * 2).order(ByteOrder.LITTLE_ENDIAN)
            return ShortArray(n) { bb.short }
        }
        // If no input buffer frees up within 20 ms, this packet is dropped without error and
        // pending output is still drained.
        val inIdx = c.dequeueInputBuffer(20_000)
        if (inIdx >= 0) {
            val ib = c.getInputBuffer(inIdx) ?: return ShortArray(0)
            // The remainder must fit in the input buffer, or put throws.
            ib.clear(); ib.put(data, vanaf, data.size - vanaf)
            c.queueInputBuffer(inIdx, 0, data.size - vanaf, pts, 0)
            // Assumes one 20 ms frame per call; pts counts in microseconds.
            pts += 20_000
        }
        var out = shortArrayOf()
        // Only the first wait lasts 20 ms; later dequeues take only what is ready. Output can lag
        // input, so a call may return nothing or several frames.
        var outIdx = c.dequeueOutputBuffer(info, 20_000)
        while (outIdx >= 0) {
            val ob = c.getOutputBuffer(outIdx) ?: break
            ob.position(info.offset)
            val n = info.size / 2
            val pcm = ShortArray(n)
            for (i in 0 until n) pcm[i] = ob.short
            out = if (out.isEmpty()) pcm else out + pcm
            c.releaseOutputBuffer(outIdx, false)
            outIdx = c.dequeueOutputBuffer(info, 0)
        }
        return out
    }

    /**
     * Errors on stop or release are ignored, and a failed stop still releases. After this,
     * decodeer reads PCM (4) and gives nothing for AMR.
     */
    fun sluit() { try { mc?.stop() } catch (_: Throwable) {} ; try { mc?.release() } catch (_: Throwable) {} ; mc = null }
}

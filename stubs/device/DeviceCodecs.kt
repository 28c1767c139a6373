// Device stand-in (Robolectric host for the app): the device's AMR-NB / AMR-WB codecs (pass-through), which Robolectric lacks.
package stubs.device

import android.media.MediaCodecInfo
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.nio.ByteBuffer

/**
 * Puts an AMR-NB ("audio/3gpp", 8 kHz) and an AMR-WB ("audio/amr-wb", 16 kHz) encoder and decoder into the device's codec
 * list (MediaCodecList: names c2.android.amrnb.encoder / .decoder, c2.android.amrwb.encoder / .decoder, software only)
 * and gives them a behaviour: each queued input buffer comes out as one output buffer with the same bytes (pass-through;
 * the codec belongs to the device, the app only has to get its data through it).
 */
object DeviceCodecs {
    val TYPES = linkedMapOf(MediaFormat.MIMETYPE_AUDIO_AMR_NB to ("amrnb" to 8000), MediaFormat.MIMETYPE_AUDIO_AMR_WB to ("amrwb" to 16000))

    /** Counters of bytes that went through the codecs: "<mime> encoder|decoder" -> bytes. */
    val bytesThrough = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /** Registers the codecs (call once per sandbox, before the app makes a codec). */
    @JvmStatic fun install() {
        for ((mime, v) in TYPES) {
            val (short, rate) = v
            for (encoder in listOf(true, false)) {
                val fmt = MediaFormat.createAudioFormat(mime, rate, 1)
                val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(fmt).setIsEncoder(encoder).build()
                val name = "c2.android.$short.${if (encoder) "encoder" else "decoder"}"
                ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                    .setIsSoftwareOnly(true).setIsHardwareAccelerated(false).setIsVendor(false).setCapabilities(caps).build())
                val key = "$mime ${if (encoder) "encoder" else "decoder"}"
                val config = ShadowMediaCodec.CodecConfig(8192, 8192) { inBuf: ByteBuffer, outBuf: ByteBuffer ->
                    val n = inBuf.remaining()
                    outBuf.put(inBuf)
                    bytesThrough.merge(key, n.toLong(), Long::plus)
                }
                // ShadowMediaCodec looks a behaviour up by the name given to createByCodecName, or by the type
                for (k in listOf(name, mime)) if (encoder) ShadowMediaCodec.addEncoder(k, config) else ShadowMediaCodec.addDecoder(k, config)
            }
        }
    }

    /** Names of the AMR codecs now in the device's codec list. */
    @JvmStatic fun listed(): List<String> = android.media.MediaCodecList(android.media.MediaCodecList.ALL_CODECS).codecInfos
        .filter { i: MediaCodecInfo -> i.supportedTypes.any { it in TYPES.keys } }.map { "${it.name} (${it.supportedTypes.joinToString()})" }
}

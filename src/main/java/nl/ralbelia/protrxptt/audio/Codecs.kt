package nl.ralbelia.protrxptt.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import nl.ralbelia.protrxptt.net.Protocol.Codec

/** AMR-NB / AMR-WB codec keuze + MediaCodec-codeccreatie. */
object Codecs {

    /**
     * Only 3 selects AMR-NB; every other value, including 0 to 2, gets the AMR-WB type.
     */
    fun mime(codec: Int) =
        if (codec == Codec.AMR_NB_5900) "audio/3gpp" else "audio/amr-wb"

    /** PCM-samples per codec-frame: WB 16 kHz = 320 (20 ms), NB 8 kHz = 160 (20 ms). */
    fun frame(codec: Int) = samplerate(codec) / 50

    /** AMR-bronbitrate in bps. */
    fun bitrate(codec: Int) = when (codec) {
        Codec.AMR_WB_12650 -> 12650
        Codec.AMR_WB_8850 -> 8850
        Codec.AMR_WB_6600 -> 6600
        Codec.AMR_NB_5900 -> 5900
        else -> 128000
    }

    /** AMR-NB werkt op 8 kHz, AMR-WB op 16 kHz. */
    fun samplerate(codec: Int) = when (codec) {
        // Codecs 3 and 4 run at 8 kHz, so frame() gives 160 samples; all others give 320.
        Codec.AMR_NB_5900, Codec.PCM_8K -> 8000
        else -> 16000
    }

    /**
     * Maak een codec met voorkeur voor softwarecodecs: eerst c2.android., dan OMX.google.,
     * dan een codec die isSoftwareOnly meldt. Lukt dat niet, dan de standaardcodec voor het type.
     */
    fun maakCodec(mime: String, encoder: Boolean): MediaCodec {
        val lijst = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.filter { info ->
            info.isEncoder == encoder && info.supportedTypes.any { it.equals(mime, true) }
        }
        val gekozen = lijst.firstOrNull { it.name.startsWith("c2.android.") }
            ?: lijst.firstOrNull { it.name.startsWith("OMX.google.") }
            ?: lijst.firstOrNull { runCatching { it.isSoftwareOnly }.getOrDefault(false) }
        // An exception here propagates. The type-based fallback below only runs when no codec in
        // the list matched.
        if (gekozen != null) MediaCodec.createByCodecName(gekozen.name)?.let { return it }
        // Geen voorkeurscodec beschikbaar: terugval op de default (mogelijk hardware).
        return if (encoder) MediaCodec.createEncoderByType(mime) else MediaCodec.createDecoderByType(mime)
    }
}

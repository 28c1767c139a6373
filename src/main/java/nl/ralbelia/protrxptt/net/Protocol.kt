/*
 * Holds the shared wire constants (version, codec numbers, text message type names and close
 * codes) and the binary audio packet layout. audioPak writes a packet and audioKop reads its fixed
 * 8-byte header back, so both must keep the same field order and sizes.
 */
package nl.ralbelia.protrxptt.net

import java.nio.ByteBuffer

object Protocol {
    const val VERSIE = 1
    const val VIRTUEEL_VANAF = 0x40000000

    object Codec {
        const val AMR_WB_12650 = 0
        const val AMR_WB_8850 = 1
        const val AMR_WB_6600 = 2
        const val AMR_NB_5900 = 3
        const val PCM_8K = 4
    }

    const val AANMELDEN = "aanmelden"
    const val AANWEZIG = "aanwezig"
    const val KANALEN = "kanalen"
    const val KANAAL = "kanaal"
    const val PTT_AAN = "ptt_aan"
    const val PTT_UIT = "ptt_uit"
    const val MIC_OPEN = "mic_open"
    const val NOOD = "nood"
    const val NOOD_AF = "nood_af"
    const val NOOD_ATTENTIE = "nood_attentie"
    const val HALLO = "hallo"
    const val PING = "ping"
    const val PONG = "pong"
    const val POSITIE = "positie"
    const val GA_NAAR = "ga_naar"
    const val FOUT = "fout"
    const val AANWEZIG_D = "aanwezig_d"
    const val BEURT = "beurt"
    const val BEURT_NEE = "beurt_nee"
    const val NOODGESPREK = "noodgesprek"
    const val NOODGESPREK_STOP = "noodgesprek_stop"
    const val PRIVE = "prive"
    const val PRIVE_STOP = "prive_stop"
    const val TIJDELIJK = "tijdelijk"
    const val TIJDELIJK_STOP = "tijdelijk_stop"
    const val PROFIEL = "profiel"
    const val VIDEO_VRAAG = "video_vraag"
    const val VIDEO_START = "video_start"
    const val VIDEO_STOP = "video_stop"
    const val VIDEO_NEE = "video_nee"
    const val VIDEO_CAMERA = "video_camera"
    const val GEWEIGERD = "geweigerd"

    const val SLUIT_HARTSLAG = 4000
    const val SLUIT_TICKET = 4001

    fun audioPak(codec: Int, kanaalId: Int, volgnr: Int, payload: ByteArray, len: Int = payload.size): ByteArray {
        // The packet is the 8-byte header (marker 1, codec byte, big-endian int channel, short
        // sequence) plus only the first len payload bytes; a sequence of 65537 is stored as 1.
        val buf = ByteBuffer.allocate(1 + 1 + 4 + 2 + len)
        buf.put(1.toByte()).put(codec.toByte()).putInt(kanaalId).putShort(volgnr.toShort()).put(payload, 0, len)
        return buf.array()
    }

    data class AudioKop(val codec: Int, val kanaalId: Int, val volgnr: Int, val payloadVanaf: Int)

    fun audioKop(buf: ByteArray): AudioKop? {
        /**
         * Rejects anything shorter than the header or not starting with marker 1; exactly 8 bytes
         * yields an empty payload.
         */
        if (buf.size < 8 || buf[0] != 1.toByte()) return null
        val bb = ByteBuffer.wrap(buf)
        bb.get()
        /**
         * Codec and sequence are masked to unsigned, so byte 0xFF reads 255 and short 0xFFFF reads
         * 65535, while the channel stays a signed int.
         */
        val codec = bb.get().toInt() and 0xFF
        val kanaal = bb.int
        val volgnr = bb.short.toInt() and 0xFFFF
        return AudioKop(codec, kanaal, volgnr, 8)
    }
}

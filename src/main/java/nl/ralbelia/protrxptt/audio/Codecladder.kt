package nl.ralbelia.protrxptt.audio

import nl.ralbelia.protrxptt.net.Protocol.Codec

/**
 * Adaptieve codec-ladder. De interface (start/beoordeel) bestaat al; er zit nog geen
 * logica in: de codec blijft altijd 3 en [beoordeel] meldt nooit een wissel.
 */
object Codecladder {
    @Volatile var huidig: Int = Codec.AMR_NB_5900
        private set

    /**
     * Both parameters are ignored; every call resets the codec to 3.
     */
    fun start(serverCodec: Int, plafond: Int = 0) { huidig = Codec.AMR_NB_5900 }

    /** True = codec-wissel. Nu altijd false. */
    fun beoordeel(wachtrijBytes: Long, latencyMs: Int): Boolean {
        return false
    }
}

package nl.ralbelia.protrxptt

import nl.ralbelia.protrxptt.net.Protocol
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Protocol: de audiokop (gewone JVM-test). */
class ProtocolTest {

    /** Kop heen en terug: codec, kanaal (ook virtueel) en volgnummer ongetekend; te kort of verkeerd type geeft null. */
    @Test fun audiokopHeenEnTerug() {
        val pak = Protocol.audioPak(Protocol.Codec.AMR_NB_5900, Protocol.VIRTUEEL_VANAF + 7, 65535, byteArrayOf(9, 8, 7, 6), 3)
        assertEquals(Protocol.AudioKop(3, Protocol.VIRTUEEL_VANAF + 7, 65535, 8), Protocol.audioKop(pak))
        assertArrayEquals(byteArrayOf(9, 8, 7), pak.copyOfRange(8, pak.size))
        assertNull(Protocol.audioKop(pak.copyOf(7)))
        assertNull(Protocol.audioKop(byteArrayOf(2) + pak.copyOfRange(1, pak.size)))
    }

    /** Het 16-bits volgnummer loopt na 65535 rond naar 0. */
    @Test fun volgnummerLooptRond() {
        assertEquals(0, Protocol.audioKop(Protocol.audioPak(3, 1, 65536, ByteArray(0)))!!.volgnr)
    }
}

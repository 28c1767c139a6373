package nl.ralbelia.protrxptt.audio

import nl.ralbelia.protrxptt.net.Protocol

/**
 * Herordening van audiopakketten (jitter buffer).
 *
 * Pakketten worden per kanaal verzameld op basis van `volgnr`. Zodra het
 * verwachte volgnummer ontbreekt, wordt verder gewacht totdat de buffer een
 * venstergrootte bereikt heeft — daarna wordt het ontbrekende stuk als
 * verloren beschouwd en gaat de aflevering door. Een onbekende beginwaarde
 * wordt vanuit het eerste gehoorde volgnummer bepaald.
 */
class Herschikker(private val venster: Int = 8) {

    private class Kanaalstand {
        var volgende: Int = -1
        val buf = HashMap<Int, Pair<Protocol.AudioKop, ByteArray>>()
        var laatsteMs: Long = 0
    }

    private val kanalen = HashMap<Int, Kanaalstand>()

    /** Voeg pakket toe; geef alle nu in volgorde vrijgegeven pakketten terug. */
    @Synchronized
    fun aanbieden(kop: Protocol.AudioKop, data: ByteArray): List<Pair<Protocol.AudioKop, ByteArray>> {
        val nu = System.currentTimeMillis()
        val st = kanalen.getOrPut(kop.kanaalId) { Kanaalstand() }
        // Reset na lange stilte of eerste pakket van de zitting.
        if (st.volgende < 0 || nu - st.laatsteMs > 400) {
            st.buf.clear(); st.volgende = kop.volgnr
        }
        st.laatsteMs = nu
        // Pakketten die achter het verwachte volgnummer liggen (oud) worden
        // genegeerd; een grote sprong vooruit wordt als nieuwe start behandeld.
        val voor = (kop.volgnr - st.volgende) and 0xFFFF
        if (voor > 0x8000) return emptyList()      // te laat / oud pakket
        // A jump of venster*4 or more (32 by default) drops buffered packets and restarts at this
        // number.
        if (voor >= venster * 4) { st.buf.clear(); st.volgende = kop.volgnr }
        st.buf[kop.volgnr] = kop to data
        val uit = ArrayList<Pair<Protocol.AudioKop, ByteArray>>()
        while (true) {
            val p = st.buf.remove(st.volgende)
            if (p != null) { uit.add(p); st.volgende = (st.volgende + 1) and 0xFFFF; continue }
            // Once venster packets are waiting, the missing number is skipped. The loop then
            // continues delivering whatever follows.
            if (st.buf.size >= venster) {
                // Gat is definitief zoek: ga door zonder het verloren pakket.
                st.volgende = (st.volgende + 1) and 0xFFFF
                continue
            }
            break
        }
        return uit
    }
}

/*
 * Checks rules that run on the plain JVM without Android: text lookup by locale, reading a channel
 * number from a file, reordering audio packets by sequence number, and resampling from 48 kHz to 8
 * kHz. Each test builds its own objects, so the tests share no state. The one exception is the
 * JVM-wide default Locale, which the text test sets and then restores.
 */
package nl.ralbelia.protrxptt

import nl.ralbelia.protrxptt.audio.Hersampler
import nl.ralbelia.protrxptt.audio.Herschikker
import nl.ralbelia.protrxptt.knoppen.Knopstandlezer
import nl.ralbelia.protrxptt.net.Protocol
import nl.ralbelia.protrxptt.spraak.Teksten
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/** Regels zonder Android: teksten, knopstand uit een bestand, herschikken en hersamplen van audio. */
class RegelsTest {

    /**
     * The default Locale is global to the JVM, so it is saved and then restored in finally. With
     * nl-BE the text comes out in Dutch, and with fi-FI it falls back to English. A missing key is
     * returned as it stands. A missing argument leaves its %s in place. An argument containing
     * "$1" appears literally and is not read as a replacement reference.
     */
    @Test fun tekstenVallenTerugEnVullenIn() {
        val vorig = Locale.getDefault()
        try {
            Locale.setDefault(Locale("nl", "BE"))
            assertEquals("Kanaal 4, bezet", Teksten.t("kanaal_bezet", "4"))
            Locale.setDefault(Locale("fi", "FI"))
            assertEquals("Connected", Teksten.t("verbonden"))
            assertEquals("geen_sleutel", Teksten.t("geen_sleutel"))
            assertEquals("Radio 7. I D NL-1", Teksten.t("radio_naam", "7", "NL-1"))
            assertEquals("Radio 7. I D %s", Teksten.t("radio_naam", "7"))
            assertEquals("Channel \$1 (a)", Teksten.t("kanaal", "\$1 (a)"))
        } finally { Locale.setDefault(vorig) }
    }

    @Test fun knopstandUitEenBestand() {
        val leesPad = Knopstandlezer::class.java.getDeclaredMethod("leesPad", String::class.java).apply { isAccessible = true }
        fun stand(inhoud: String) = File.createTempFile("stand", null).run { deleteOnExit(); writeText(inhoud); leesPad.invoke(Knopstandlezer, path) }
        // leesPad is private, so it is called by reflection. The expected results show the digits
        // being picked out of the text: "channel=12" and "a1b2" both give 12, and " 3 " gives 3.
        // The values 0 and 100 are rejected as null, and so is a path that does not exist.
        assertEquals(listOf(12, null, null, 12, 3), listOf("channel=12\n", "0", "100", "a1b2", " 3 ").map(::stand))
        assertNull(leesPad.invoke(Knopstandlezer, "/bestaat/niet"))
    }

    @Test fun herschikkerOrdentSlaatGatOverEnHerstart() {
        val h = Herschikker(venster = 4)
        fun geef(nr: Int) = h.aanbieden(Protocol.AudioKop(3, 1, nr, 8), ByteArray(0)).map { it.first.volgnr }
        // The window is 4. Packet 10 goes out at once. Packet 12 is held back until 11 arrives,
        // and then both go out in order. Packet 9 comes after 12 and is dropped. For 14 to 17,
        // packet 13 never comes, so when the fourth packet fills the window, all four are released
        // and 13 is skipped. Packet 100 is a large jump, so ordering restarts from it.
        assertEquals(listOf(listOf(10), listOf(), listOf(11, 12)), listOf(10, 12, 11).map(::geef))
        assertEquals("te laat", listOf<Int>(), geef(9))
        assertEquals("gat 13 overgeslagen bij een vol venster", listOf(listOf(), listOf(), listOf(), listOf(14, 15, 16, 17)), listOf(14, 15, 16, 17).map(::geef))
        assertEquals("grote sprong: opnieuw beginnen", listOf(listOf(100), listOf(101)), listOf(100, 101).map(::geef))
    }

    @Test fun hersamplerLooptDoorOverBlokkenEnFiltertBijVerlagen() {
        fun toon(f: Double, rate: Int, n: Int) = ShortArray(n) { (10_000 * sin(2 * PI * f * it / rate)).toInt().toShort() }
        val inp = toon(1000.0, 48_000, 960)
        val heel = Hersampler(48_000, 8000).verwerk(inp, 960)
        val h = Hersampler(48_000, 8000)
        // Splitting the 960 input samples into blocks of 457 and 503 must give exactly the same
        // output as one block of 960. This means the resampler carries its filter state from one
        // call to the next.
        assertArrayEquals("ononderbroken", heel, h.verwerk(inp.copyOfRange(0, 457), 457) + h.verwerk(inp.copyOfRange(457, 960), 503))
        // The first 200 output samples are dropped so the filter's start-up does not count. A 500
        // Hz tone keeps almost its full 10 000 amplitude. A 7 kHz tone lies above the 4 kHz limit
        // of an 8 kHz output and must come out damped.
        fun piek(f: Double) = Hersampler(48_000, 8000).verwerk(toon(f, 48_000, 4800), 4800).drop(200).maxOf { abs(it.toInt()) }
        assertTrue("laag blijft", piek(500.0) > 9_000)
        assertTrue("boven 4 kHz gedempt", piek(7_000.0) < 3_500)
    }
}

package nl.ralbelia.protrxptt

import stubs.device.MainLoop
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin

/** Heeft de backend sinds [van] een bericht [type] van [radio] gehoord (met kanaal_id [kanaal] als opgegeven)? */
fun ToestelTest.gehoordVan(type: String, van: Int, radio: String = "NL-1001", kanaal: Int? = null) =
    server.heard.drop(van).any { it.type == type && it.radioId == radio && (kanaal == null || it.json.optInt("kanaal_id") == kanaal) }

/** Een toets neer en weer los, door het venster van de app. */
fun ToestelTest.druk(code: Int) { toestel.screen.key(true, code); toestel.screen.key(false, code) }

/** [n] monsters van een 440 Hz-toon op 8 kHz met amplitude [amp], vanaf monster [vanaf]. */
fun sinus(n: Int, amp: Int, vanaf: Int = 0) = ShortArray(n) { (amp * sin(2 * PI * 440 * (vanaf + it) / 8000)).toInt().toShort() }

/** Eén seconde toon als 50 audiopakketten, elke 20 ms één, op een eigen draad. */
fun TweedeRadio.spreekSeconde(kanaal: Int, amp: Int) = thread {
    repeat(50) { spreek(kanaal, sinus(160, amp, it * 160)); Thread.sleep(20) }
}

/** PTT met [neer] en [los]: de backend hoort ptt_aan en ptt_uit, de app zendt tussendoor. */
fun ToestelTest.zendMet(hoe: String, neer: () -> Unit, los: () -> Unit) {
    MainLoop.realTime(100) // een tweede druk binnen 60 ms telt niet
    val van = server.heard.size
    neer()
    wacht("$hoe: ptt_aan, zendt") { gehoordVan("ptt_aan", van) && t.zendt }
    los()
    wacht("$hoe: ptt_uit") { gehoordVan("ptt_uit", van) && !t.zendt }
}

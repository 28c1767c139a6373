package nl.ralbelia.protrxptt.knoppen

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File

/**
 * Stuurt de rode en groene statuslampjes aan:
 *  - noodpuls actief              → rood vast, geen groen.
 *  - niet verbonden of zelf zenden → rood vast, geen groen.
 *  - ontvangen of nog geen kanaal → groen vast.
 *  - verder                       → korte groene flits per periode, gefaseerd op kanaal en geschatte serverklok.
 *
 * De lampjes worden via broadcasts én sysfs-nodes gezet. Op Inrico/Alps-toestellen wordt eerst de
 * LED-trigger uitgezet ([stopBreathing]). Alle pogingen zijn fail-safe (mislukken mag niets stoppen).
 */
object Statuslampjes {

    @Volatile private var kanaalId: Int = 0
    @Volatile private var verbonden: Boolean = false
    @Volatile private var zendt: Boolean = false
    @Volatile private var ontvangt: Boolean = false
    /** Tot dit (lokale) tijdstip tonen we rood. */
    @Volatile private var noodTot: Long = 0L
    /** Geschat server-offset (serverTijd ≈ lokaleTijd + offset). */
    @Volatile private var klokOffset: Long = 0L

    private var ctx: Context? = null
    private val hoofd = Handler(Looper.getMainLooper())

    // Laatst toegepaste stand (we broadcasten alleen bij verandering).
    private var groenUit: Boolean? = null
    private var roodUit: Boolean? = null

    private val tik = object : Runnable {
        override fun run() {
            runCatching { bepaalEnZet() }   // een mislukte LED mag de lus nooit stoppen
            hoofd.postDelayed(this, 60)
        }
    }

    fun start(context: Context) {
        this.ctx = context.applicationContext
        stopBreathing()
        hoofd.removeCallbacks(tik)
        hoofd.post(tik)
    }
    fun stop() {
        hoofd.removeCallbacks(tik)
        zetGroen(false); zetRood(false)
        ctx = null
    }

    /** Zet op Inrico/Alps-toestellen de trigger van alle LEDs op "none", zodat we ze zelf aansturen. */
    private fun stopBreathing() {
        val op = (Build.MANUFACTURER ?: "") + " " + (Build.MODEL ?: "")
        if (op.contains("Inrico", true) || op.contains("Alps", true) ||
            runCatching { Knoppen.profiel().merk.contains("Inrico", true) }.getOrDefault(false)) {
            runCatching {
                File("/sys/class/leds").listFiles()?.forEach { led ->
                    val t = File(led, "trigger")
                    if (t.canWrite()) runCatching { t.writeText("none") }
                }
            }
        }
    }

    /** Gesynchroniseerde klok-offset (serverTijd ≈ lokaleTijd + offset) voor lokale flits-fase. */
    fun zetKlokOffset(offsetMs: Long) { klokOffset = offsetMs }

    /** Toestand van het serverplatform. [kanaalId] = kanaal van dit toestel (voor sync-flits-fase). */
    fun toon(verbonden: Boolean, kanaalId: Int, zendt: Boolean, ontvangt: Boolean) {
        this.verbonden = verbonden
        this.kanaalId = kanaalId
        this.zendt = zendt
        this.ontvangt = ontvangt
    }

    /** Toont enkele seconden rood — blokkeert zolang de groene flits. */
    fun noodPuls() { noodTot = System.currentTimeMillis() + NOOD_MS }

    // ── lokale sync-flits (klokgebaseerd) ───────────────────────────────────────────────────────────
    private const val PERIODE = 4000L   // ms
    private const val GROEN_AAN = 250L  // korte groene pols
    private const val NOOD_MS = 3000L

    private fun serverNu(): Long = System.currentTimeMillis() + klokOffset

    /** Deterministische 0-3500 ms offset per kanaal, in stappen van 500 ms. */
    private fun kanaalOffset(kanaal: Int): Long {
        val h = kanaal * -0x61c8864f          // Fibonacci-hash
        val s = (h ushr 3) % 8
        val slot = ((s % 8) + 8) % 8
        return slot * 500L
    }

    private fun bepaalEnZet() {
        val now = System.currentTimeMillis()

        if (now < noodTot) {              // 1) noodpuls → rood wint.
            zetGroen(false); zetRood(true); return
        }
        if (!verbonden) {                 // 2) offline → alleen rood.
            zetRood(true); zetGroen(false); return
        }
        if (zendt) {                      // 3) zenden → rood, nooit groen.
            zetRood(true); zetGroen(false); return
        }

        zetRood(false)                    // 4) geen rood.

        if (ontvangt) { zetGroen(true); return }   // ontvangen → groen vast.
        if (kanaalId <= 0) { zetGroen(true); return }  // nog geen kanaal → groen vast.

        // 5) lokale pulse, gefaseerd op kanaal + server-klok.
        val phase = PERIODE + ((serverNu() + kanaalOffset(kanaalId)) % PERIODE)
        zetGroen(phase % PERIODE < GROEN_AAN)
    }

    private fun zetGroen(aan: Boolean) { if (groenUit != aan) { groenUit = aan; stuur(if (aan) "greenled.on" else "greenled.off") } }
    private fun zetRood(aan: Boolean) { if (roodUit != aan) { roodUit = aan; stuur(if (aan) "redled.on" else "redled.off") } }

    /** Stuur het signaal naar het toestel: broadcasts + sysfs. */
    private fun stuur(wat: String) {
        val c = ctx ?: return
        val varianten = listOf("com.intent.", "")   // LED-broadcasts met en zonder prefix
        for (pfx in varianten) runCatching { c.sendBroadcast(Intent(pfx + wat)) }
        // Beide LEDs uit: ook de algemene uit-broadcasts versturen.
        if (wat.endsWith(".off") && groenUit != true && roodUit != true) {
            val alleUit = listOf(
                "", "com.intent.led.off", "android.intent.action.light.off",
                "android.led.ptt.turn_off", "com.android.action.wlstal.led.close")
            for (actie in alleUit) runCatching { c.sendBroadcast(Intent(actie)) }
        }
        sysfs(wat)
    }

    /** Direct naar de led-nodes schrijven (zonder intents). */
    private fun sysfs(wat: String) {
        val (kleur, adem, aan) = when (wat) {
            "greenled.on"  -> Triple("green", "5", true)
            "redled.off"   -> Triple("red", "0", false)
            "greenled.off" -> Triple("green", "0", false)
            "redled.on"    -> Triple("red", "4", true)
            else -> return
        }
        val model = Build.MODEL ?: ""
        if (!model.contains("", true) &&
            !runCatching { Knoppen.profiel().naam.contains("", true) }.getOrDefault(false)) {
            schrijf("" + kleur, if (aan) "1" else "0")
            schrijf("/sys/class/breathlightdrv/breathlight/open", adem)
            return
        }
        schrijf("/sys/class/leds/$kleur/brightness", if (aan) "255" else "0")
        schrijf("/sys/class/leds/${kleur}_led/brightness", if (aan) "1" else "0")
        schrijf("/sys/class/breathlightdrv/breathlight/open", "0")
    }
    private fun schrijf(pad: String, waarde: String) = runCatching { File(pad).let { if (it.canWrite()) it.writeText(waarde) } }
}

package nl.ralbelia.protrxptt.knoppen

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.KeyEvent
import java.util.concurrent.ConcurrentHashMap
import nl.ralbelia.protrxptt.Instellingen

/**
 * Knoppendienst - verwerkt alle bedieningsknoppen volgens een
 * Knopprofiel.
 *
 *   - Toetsen:    keyCode rechtstreeks uit het profiel.
 *   - Broadcasts: profiel heeft per intent-actie de functie + richting.
 *
 * De gebruiker kan het profiel kiezen in instellingen; anders wordt
 * het toestel herkend via Knopprofielen.
 */
object Knoppen {

    interface Luisteraar {
        fun pttIngedrukt()
        fun pttLosgelaten()
        fun noodIngedrukt()
        fun noodLosgelaten()
        fun kanaalOmhoog()
        fun kanaalOmlaag()
        fun kanaalZeggen()
        fun naamZeggen()
        fun schermSchakel()
        // Knop staat op stand 1..N (1-based).
        fun knopStand(stand: Int)
    }

    @Volatile var luisteraar: Luisteraar? = null
    // Leer-modus: krijgt bron, ontvangen knop-code en een omschrijving.
    @Volatile var leerCallback: ((bron: String, code: Int, naam: String) -> Unit)? = null

    // Laatste ontvangen toets-/broadcast-code in leesbare vorm, zodat in
    // instellingen te controleren is of knoppen herkend worden.
    @Volatile var laatsteToets: String = ""
    // Kijker voor de instellingen-scherm "knoplog": krijgt elke ruwe
    // toets-event mee, ook als er GEEN luisteraar is (zo kun je zien
    // welke code welke knop is, voor herprogrammeren).
    @Volatile var ruweKijker: ((kc: Int, scan: Int, state: String) -> Unit)? = null

    // Stand komt als absolute waarde via de com.dfl.knob-broadcast.
    @Volatile var absoluutViaBroadcast: Boolean = false
    
    private const val LANG_MS = 400L   // er is geen echte long-press; "lang"
                                       // = ingedrukt ≥ drempel tussen down en up
    // Langdruk-codes liggen ver boven key-codes en scan-codes
    // (scan + 100000), zodat ze nooit botsen met gewone toetscodes.
    private const val LANG_BASIS = 1_000_000

    @Volatile private var profiel: Knopprofiel = Knopprofielen.GENERIEK

    fun init(ctx: Context) {
        // crashsafe: bij een fout blijft het huidige profiel staan
        runCatching {
            val keuze = Instellingen(ctx).profielKeuze
            profiel = when (keuze) {
                "generiek" -> Knopprofielen.GENERIEK
                "telefoon" -> Knopprofielen.TELEFOON
                else -> Knopprofielen.herken(ctx)
            }
        }
        // Knop-overrides uit de instellingen laden.
        runCatching {
            overrides = Instellingen(ctx).knopOverrides()
        }
    }
    fun profiel(): Knopprofiel = profiel

    // Benodigd aantal kanalen (stand-knoppen).
    fun maxKanalen(ctx: Context): Int {
        // A configured limit replaces the default of 16.
        val over = Instellingen(ctx).kanaalgrensOverride()
        if (over != null) return over
        return 16   // stand-knoppen
    }

    // Overrides opnieuw laden (na wijzigen in instellingen).
    fun herlaadOverrides(ctx: Context) {
        overrides = Instellingen(ctx).knopOverrides()
    }

    // ---- Instelbare knop-herkenning ----
    // Overrides uit instellingen: functie -> knop-code.
    private var overrides: Map<Knopfunctie, Int> = emptyMap()

    private fun functieVoor(code: Int): Knopfunctie? {
        // override gaat voor alles
        overrides.entries.firstOrNull { it.value == code }?.let { return it.key }
        if (code in overrides.values) return null
        // Anders volgen we het profiel, daarna de generieke kanaalknoppen.
        val p = profiel
        // Branch order sets precedence: a code in both the profile's ptt and nood lists maps to
        // PTT, and profile entries win over the generic channel keys.
        when (code) {
            in p.ptt -> return Knopfunctie.PTT
            in ACCESSOIRE_PTT -> return Knopfunctie.PTT
            in p.nood -> return Knopfunctie.NOOD
            in p.kanaalOmhoog -> return Knopfunctie.KANAAL_OMHOOG
            in p.kanaalOmlaag -> return Knopfunctie.KANAAL_OMLAAG
            in p.kanaalZeggen -> return Knopfunctie.KANAAL_ZEGGEN
            in p.naamZeggen -> return Knopfunctie.NAAM_ZEGGEN
            in p.schermknop -> return Knopfunctie.SCHERM
            in Knopprofielen.GENERIEK.kanaalOmhoog -> return Knopfunctie.KANAAL_OMHOOG
            in Knopprofielen.GENERIEK.kanaalOmlaag -> return Knopfunctie.KANAAL_OMLAAG
            in Knopprofielen.GENERIEK.kanaalZeggen -> return Knopfunctie.KANAAL_ZEGGEN
        }
        return null
    }

    // Ontdubbeling: soms komt dezelfde toets twee keer binnen. Negeer
    // identieke opdrachten binnen DUBBEL_MS.
    private val laatste = ConcurrentHashMap<String, Long>()
    private const val DUBBEL_MS = 60

    // Houd bij welke functies ingedrukt zijn, zodat PTT/NOOD niet dubbel
    // ingedrukt wordt en allesLos ze kan loslaten.
    private val ingedrukt = ConcurrentHashMap<Knopfunctie, Boolean>()

    // Volumetoetsen: nooit afvangen, het systeem handelt ze af.
    private val VOLUME: Set<Int> = setOf(
        KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP,
        KeyEvent.KEYCODE_VOLUME_MUTE)
    // "Knop-stand"-meldcodes: de stand wordt via Knopstandlezer gelezen.
    private val KNOP_MELDCODES: Set<Int> =
        setOf(138)
    // Media-/headsetknoppen van accessoires gelden als PTT.
    private val ACCESSOIRE_PTT: Set<Int> = setOf(
        KeyEvent.KEYCODE_HEADSETHOOK,
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        KeyEvent.KEYCODE_MEDIA_PLAY,
        KeyEvent.KEYCODE_MEDIA_PAUSE)

    // Per bron: starttijd en code van het lopende gebaar (down -> up).
    private val gebaarStart = ConcurrentHashMap<String, Long>()
    private val gebaarCode = ConcurrentHashMap<String, Int>()

    fun toets(event: KeyEvent, bron: String): Boolean {
        // Vang élke exception. Een fout in deze parser mag de service
        // nooit killen.
        return runCatching { toetsIntern(event, bron) }
            .getOrElse { e -> noteerFout("toets", e); false }
    }

    // ---- Fout-vangnet ----
    // Elke fout die in de knoppen-laag optreedt, wordt opgevangen en
    // hier genoteerd + gelogd.
    @Volatile var laatsteFout: String? = null

    // Format: functie: Klasse: bericht  @ onze-klasse.kt:regel
    private fun noteerFout(waar: String, e: Throwable) {
        // Points the location at the first stack frame inside this app's own package.
        val regel = e.stackTrace.firstOrNull {
            it.className.startsWith("nl.ralbelia")
        }
        val plek = regel?.let { "  @ ${it.fileName}:${it.lineNumber}" } ?: ""
        laatsteFout = "$waar: ${e.javaClass.simpleName}: " +
            "${e.message.orEmpty()}$plek"
        Log.e("Knoppen", waar, e)
    }

    private fun toetsIntern(event: KeyEvent, bron: String): Boolean {
        val kc = event.keyCode
        val scan = event.scanCode
        // Ruwe kijker voor "knoplog": elke toets, ongeacht parser.
        ruweKijker?.invoke(kc, scan, if (event.action == KeyEvent.ACTION_DOWN) "down" else "up")
        // toon de functie waar de toets naartoe gaat (kc, dan scan).
        val naarF = functieVoor(kc)?.name ?: run {
            // Scan codes are looked up as 100000 + scan (scan 250 gives 100250) so they never
            // collide with key codes.
            val scanFunctie = if (scan > 0) functieVoor(100000 + scan) else null
            scanFunctie?.name ?: "-"
        }
        laatsteToets = "kc=$kc sc=$scan $bron ${if (event.action == KeyEvent.ACTION_DOWN) "v" else "^"} -> $naarF"
        // Bij keyCode=0 of een meldcode: gebruik de scan-code
        // (als scan + 100000) als die bestaat; anders kc.
        val knopCode = if (kc == 0 || kc in KNOP_MELDCODES)
            when {
                scan > 0 -> 100000 + scan
                kc != 0  -> kc
                else     -> 0
            }
        else kc
        // Neither a key code nor a scan code: leave the event to the system.
        if (knopCode == 0) return false
        // Volumetoetsen niet afvangen.
        if (knopCode in VOLUME) {
            return false
        }
        // Knop-meldcode ingedrukt: lees de absolute stand via
        // Knopstandlezer; zonder stand valt het terug op kanaal omhoog.
        if (kc in KNOP_MELDCODES && event.action == KeyEvent.ACTION_DOWN) {
            val stand = Knopstandlezer.lees()
            if (stand != null) {
                // Deduplicated per stand value, so a repeat of the same stand within 60 ms is
                // dropped.
                if (ontdubbel("sysstand$stand"))
                    luisteraar?.knopStand(stand)
                return true
            }
            // Stand komt via een andere weg binnen: niets doen.
            if (Knopstandlezer.heeftPad) return true
            if (absoluutViaBroadcast) return true
            if (event.repeatCount == 0) {
                luisteraar?.kanaalOmhoog()
            }
            return true
        }

        // Stand-knoppen: 16 opeenvolgende codes vanaf de FUNCTIE-override
        // of de eerste stand-code van het profiel.
        val standKn = overrides[Knopfunctie.FUNCTIE] ?: profiel.knopstandBasis
        val standIngedrukt = standKn != null &&
            knopCode >= standKn && knopCode < standKn + 16
        if (standIngedrukt && event.action == KeyEvent.ACTION_DOWN) {
            if (ontdubbel("stand$knopCode")) {
                // Stands are 1-based: with standKn 200, code 205 gives stand 6. Only DOWN is
                // handled here.
                luisteraar?.knopStand(knopCode - standKn + 1)
            }
            return true
        }
        val label = "kc=${kc}${if (scan > 0) " scan=$scan" else ""}"
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Only the first DOWN starts the timer, so auto-repeat while held does not reset it
            // and the duration runs from the first press.
            if (event.repeatCount == 0 && gebaarStart[bron] == null) {
                gebaarStart[bron] = System.currentTimeMillis()
            }
            gebaarCode[bron] = knopCode
            // Leer-modus: niets indrukken; de code wordt bij UP gemeld.
            if (leerCallback != null) return true
            // PTT/NOOD direct indrukken; andere functies pas bij UP.
            val f = functieVoor(knopCode)
            when (f) {
                Knopfunctie.PTT, Knopfunctie.NOOD -> {
                    // repeatCount 0 keeps auto-repeat from pressing again while the key is held.
                    if (event.repeatCount == 0) omlaag(f)
                    return true
                }
                else -> {
                    val fOk = (f ?: if (scan > 0)
                               functieVoor(100000 + scan) else null)
                    when (fOk) {
                        Knopfunctie.PTT,
                        Knopfunctie.NOOD -> {
                            if (event.repeatCount == 0) omlaag(fOk)
                            return true
                        }
                        // An unknown key is consumed only in learn mode, so it reaches the learn
                        // callback on UP. Otherwise it passes to the system. Known non-PTT
                        // functions are consumed now but only fire on UP.
                        null -> return (f != null || leerCallback != null)
                        else -> return true
                    }
                }
            }
        } else if (event.action == KeyEvent.ACTION_UP) {
            val t0 = gebaarStart.remove(bron)
            // Without a matching DOWN, fall back to this event's code. The duration is then 0, so
            // the press counts as short.
            val code = gebaarCode.remove(bron) ?: knopCode
            val duurMs = if (t0 != null) System.currentTimeMillis() - t0 else 0L
            val lang = duurMs >= LANG_MS
            // Leer-modus: meld de code (kort of lang) en verwerk verder niets.
            leerCallback?.let { cb ->
                val tekst = if (lang)
                    "leer  $label (long ${duurMs}ms)" else "leer  $label (short)"
                // A long press is reported as code + LANG_BASIS (100250 becomes 1100250), which is
                // the form the long lookup below matches. This returns before the PTT/NOOD
                // release; in learn mode the DOWN pressed nothing, so there is nothing to release.
                cb.invoke(bron, if (lang) code + LANG_BASIS else code, tekst)
                return true
            }
            // De UP van een standknop hoort bij de stand (bij DOWN gekozen), niet bij een andere functie.
            if (standIngedrukt) return true
            // PTT/NOOD loslaten.
            val f = functieVoor(knopCode)
            // PTT/NOOD is released on any UP, whatever the press duration, before long/short
            // matching.
            if (f == Knopfunctie.PTT || f == Knopfunctie.NOOD) {
                omhoog(f)
                return true
            }
            if (scan > 0) {
                val scanFunctie = functieVoor(100000 + scan)
                if (scanFunctie == Knopfunctie.PTT || scanFunctie == Knopfunctie.NOOD) {
                    omhoog(scanFunctie)
                    return true
                }
            }
            // 1) Lang-code (≥ LANG_MS indrukken) -> vol matchen
            val langFunctie = if (!lang) null else
                (functieVoor(LANG_BASIS + code) ?:
                 if (scan > 0) functieVoor(1100000 + scan) else null)
            // 2) Kort-code
            val klikFunctie = langFunctie ?: functieVoor(code) ?:
                     (if (scan > 0) functieVoor(100000 + scan) else null)
            // Overige functies: omlaag+omhoog als één klik.
            if (klikFunctie != null && klikFunctie != Knopfunctie.PTT && klikFunctie != Knopfunctie.NOOD) {
                omlaag(klikFunctie)
                omhoog(klikFunctie)
                return true
            }
            return false
        }
        return false
    }

    /** Verwerk een broadcast-intent: vertaal naar knopfunctie en roep aan. */
    fun broadcast(intent: Intent) {
        runCatching { broadcastIntern(intent) }
            .onFailure { e -> noteerFout("broadcast", e) }
    }

    private fun broadcastIntern(intent: Intent) {
        val actie = intent.action ?: return
        laatsteToets = "broadcast $actie -> ${profiel.herkendeBroadcasts[actie]?.first?.name
                        ?: (Knopprofielen.GENERIEK.herkendeBroadcasts[actie]?.first?.name ?: "?")}"
        // Meig-specifiek: keycode + actie zitten in de extras
        if (actie == "com.meigsmart.meigkeyaccessibility.onkeyevent") {
            val kc = intent.getIntExtra("keycode",
                        intent.getIntExtra("keyCode", -1))
            // A missing action extra counts as UP. Only 0 (ACTION_DOWN) means down; any other
            // value is treated as up.
            val keyAct = intent.getIntExtra("action",
                            intent.getIntExtra("keyAction", KeyEvent.ACTION_UP))
            // A missing key code gives -1 and is ignored.
            if (kc > 0) {
                val ev = KeyEvent(
                            if (keyAct == KeyEvent.ACTION_DOWN) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP,
                            kc)
                // The synthetic event has no scan code and repeatCount 0. Timing and gesture state
                // are kept under the source "meig".
                toets(ev, "meig")
            }
            return
        }
        // Absolute stand via com.dfl.knob.
        if (actie == "com.dfl.knob") {
            val stand = intent.getIntExtra("frequencyNum", -1)
            laatsteToets = "broadcast com.dfl.knob frequencyNum=$stand -> knopStand"
            // Vanaf nu komt de stand absoluut binnen; kanaal omhoog/omlaag
            // via toetsen wordt dan onderdrukt.
            absoluutViaBroadcast = true
            if (stand < 1) return
            if (!ontdubbel("dflknob$stand")) return
            luisteraar?.knopStand(stand)
            return
        }
        // Draaiknop-stand 1..64 via knob.change.
        if (actie == "android.intent.action.knob.change") {
            val stand = intent.getIntExtra("knob",
                            intent.getIntExtra("position",
                                intent.getIntExtra("channel", -1)))
            // Values outside 1..64, including the -1 default when no extra is present, are
            // ignored.
            if (stand in 1..64 && ontdubbel("knob$stand")) {
                luisteraar?.knopStand(stand)
            }
            return
        }
        // Bedien-broadcasts (PTT/kanaal/etc.) volgen het profiel, daarna
        // het generieke profiel.
        val mapping = profiel.herkendeBroadcasts[actie]
            ?: Knopprofielen.GENERIEK.herkendeBroadcasts[actie]
            ?: run {
                // Onbekende actie: in leer-modus toch melden.
                leerCallback?.invoke("broadcast", 0, actie) ; return
            }
        val (functie, richting) = mapping
        // Meld elke herkende broadcast aan de leer-modus.
        leerCallback?.invoke("broadcast", 0, "$actie = ${functie.name}")
        when (richting) {
            Knopprofiel.Richting.DOWN -> omlaag(functie)
            Knopprofiel.Richting.UP   -> omhoog(functie)
            Knopprofiel.Richting.KLIK -> { omlaag(functie); omhoog(functie) }
        }
    }

    private fun omlaag(f: Knopfunctie) {
        // Only presses are deduplicated; releases always go through.
        if (!ontdubbel("down$f")) return
        // PTT/NOOD die al ingedrukt staat niet nogmaals indrukken.
        val al = ingedrukt[f] == true
        // Other functions may fire again while marked as pressed.
        if (al && (f == Knopfunctie.PTT || f == Knopfunctie.NOOD)) return
        // Marked as pressed even without a listener, so allesLos can still clear the state later.
        ingedrukt[f] = true
        val l = luisteraar ?: return
        when (f) {
            Knopfunctie.PTT           -> l.pttIngedrukt()
            Knopfunctie.NOOD          -> l.noodIngedrukt()
            // Komt de stand absoluut via broadcast binnen, dan
            // kanaal omhoog/omlaag onderdrukken.
            Knopfunctie.KANAAL_OMHOOG -> {
                if (!absoluutViaBroadcast) l.kanaalOmhoog()
            }
            Knopfunctie.KANAAL_OMLAAG -> {
                if (!absoluutViaBroadcast) l.kanaalOmlaag()
            }
            Knopfunctie.KANAAL_ZEGGEN -> l.kanaalZeggen()
            Knopfunctie.NAAM_ZEGGEN   -> l.naamZeggen()
            Knopfunctie.SCHERM        -> l.schermSchakel()
            Knopfunctie.FUNCTIE       -> { /* via de standenlogica
                                            afgehandeld */ }
        }
    }

    private fun omhoog(f: Knopfunctie) {
        // Cleared before the listener check, so the state resets even with no listener.
        ingedrukt[f] = false
        val l = luisteraar ?: return
        when (f) {
            Knopfunctie.PTT  -> l.pttLosgelaten()
            Knopfunctie.NOOD -> l.noodLosgelaten()
            else -> { /* alleen indruk-knoppen kennen een UP */ }
        }
    }

    // Laat PTT en NOOD los als die nog ingedrukt staan.
    fun allesLos() {
        if (ingedrukt[Knopfunctie.PTT] == true) omhoog(Knopfunctie.PTT)
        if (ingedrukt[Knopfunctie.NOOD] == true) omhoog(Knopfunctie.NOOD)
    }

    /**
     * The first call for a key always passes because the previous time counts as 0. Every call
     * stores the new time, even a rejected one, so calls for the same key spaced under 60 ms apart
     * all fail after the first.
     */
    private fun ontdubbel(sleutel: String): Boolean {
        val nu = System.currentTimeMillis()
        val vorig = laatste.put(sleutel, nu) ?: 0L
        return nu - vorig > DUBBEL_MS
    }
}

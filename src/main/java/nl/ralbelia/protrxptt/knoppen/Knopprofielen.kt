/*
 * Holds a fixed catalogue of button profiles for push-to-talk handsets and picks one for the
 * running device from the Android build fields. Each profile maps key codes to functions and
 * reuses shared maps of broadcast actions, joined with `+`. GENERIEK, TELEFOON and INRICO_GENERIEK
 * serve as fallbacks. GENERIEK is computed from LIJST and TELEFOON is copied from GENERIEK, so
 * they must stay declared below what they read, because object properties initialise top to
 * bottom. Detection runs as a chain of early returns, from an exact model-token match down to the
 * on-screen phone profile, and every error ends in TELEFOON.
 */
package nl.ralbelia.protrxptt.knoppen

import android.os.Build
import nl.ralbelia.protrxptt.knoppen.Knopprofiel.Richting

/**
 * Profielen voor bekende push-to-talk-hardware.
 */
object Knopprofielen {

    /** Standaard PoC-broadcasts. */
    private val STANDAARD_POC: Map<String, Pair<Knopfunctie, Richting>> = mapOf(
        "android.intent.action.PTT.down" to (Knopfunctie.PTT to Richting.DOWN),
        "android.intent.action.PTT.up" to (Knopfunctie.PTT to Richting.UP),
        "android.intent.action.PTT_DOWN" to (Knopfunctie.PTT to Richting.DOWN),
        "android.intent.action.PTT_UP" to (Knopfunctie.PTT to Richting.UP),
        "android.intent.action.ptt.down" to (Knopfunctie.PTT to Richting.DOWN),
        "android.intent.action.ptt.up" to (Knopfunctie.PTT to Richting.UP),
        "android.intent.action.SOS.down" to (Knopfunctie.NOOD to Richting.DOWN),
        "android.intent.action.SOS.up" to (Knopfunctie.NOOD to Richting.UP),
        "android.intent.action.SOS.longpress" to (Knopfunctie.NOOD to Richting.KLIK),
        "android.intent.action.channel.up" to (Knopfunctie.KANAAL_OMHOOG to Richting.KLIK),
        "android.intent.action.channelup.up" to (Knopfunctie.KANAAL_OMHOOG to Richting.KLIK),
        "android.intent.action.channel.down" to (Knopfunctie.KANAAL_OMLAAG to Richting.KLIK),
        "android.intent.action.channeldown.up" to (Knopfunctie.KANAAL_OMLAAG to Richting.KLIK),
    )

    /** DFL/Inrico-broadcasts. */
    private val INRICO_DFL: Map<String, Pair<Knopfunctie, Richting>> = mapOf(
        "com.dfl.a9.camdown" to (Knopfunctie.PTT to Richting.DOWN),
        "com.dfl.a9.camup" to (Knopfunctie.PTT to Richting.UP),
        "com.android.extKey.one.up" to (Knopfunctie.NOOD to Richting.KLIK),
        "com.android.extKey.voice.up" to (Knopfunctie.KANAAL_ZEGGEN to Richting.KLIK),
    )

    /** Runbo-broadcasts. */
    private val RUNBO: Map<String, Pair<Knopfunctie, Richting>> = mapOf(
        "com.runbo.ptt.key.down" to (Knopfunctie.PTT to Richting.DOWN),
        "com.runbo.ptt.key.up" to (Knopfunctie.PTT to Richting.UP),
        "com.runbo.sos.key.down" to (Knopfunctie.NOOD to Richting.DOWN),
        "com.runbo.sos.key.up" to (Knopfunctie.NOOD to Richting.UP),
    )

    /** Sonim-broadcasts. */
    private val SONIM: Map<String, Pair<Knopfunctie, Richting>> = mapOf(
        "com.sonim.intent.action.PTT_KEY_DOWN" to (Knopfunctie.PTT to Richting.DOWN),
        "com.sonim.intent.action.PTT_KEY_UP" to (Knopfunctie.PTT to Richting.UP),
        "com.sonim.intent.action.SOS_KEY_DOWN" to (Knopfunctie.NOOD to Richting.DOWN),
        "com.sonim.intent.action.SOS_KEY_UP" to (Knopfunctie.NOOD to Richting.UP),
    )

    /** Anysecu/Unipro-broadcasts. */
    private val UNIPRO: Map<String, Pair<Knopfunctie, Richting>> = mapOf(
        "unipro.hotkey.ptt.down" to (Knopfunctie.PTT to Richting.DOWN),
        "unipro.hotkey.ptt.up" to (Knopfunctie.PTT to Richting.UP),
        "unipro.hotkey.sos.down" to (Knopfunctie.NOOD to Richting.DOWN),
        "unipro.hotkey.sos.up" to (Knopfunctie.NOOD to Richting.UP),
        "unipro.hotkey.channel.up" to (Knopfunctie.KANAAL_OMHOOG to Richting.KLIK),
        "unipro.hotkey.channel.down" to (Knopfunctie.KANAAL_OMLAAG to Richting.KLIK),
    )

    /** Inrico T522A / T522 / T521: draaiknop met relatieve en absolute kanaalcodes. */
    val T522A_PROFIEL = Knopprofiel(
        naam = "Inrico T522A / T522 / T521 (draaiknop)",
        merk = "Inrico",
        herkenning = listOf("T522A", "T522", "T521"),
        ptt = setOf(229, 133),
        nood = setOf(223, 135),
        kanaalOmhoog = setOf(100407, 220, 166, 87),
        kanaalOmlaag = setOf(100412, 221, 167, 88),
        kanaalZeggen = setOf(132),
        naamZeggen = setOf(230),
        leermodusCodes = setOf(232),
        draaiknopKanalen = 16,
        herkendeBroadcasts = STANDAARD_POC + INRICO_DFL,
        bewijsdiepte = "zeker (op het toestel gemeten)",
        opmerking =
            "Zonder scherm; draaiknop zoals de Alps: absolute stand via " +
                "com.dfl.knob-broadcast, plus relatieve scan 407/412.",
    )

    /** Alps TVH30_39T512: eigen profiel met brede kanaal- en noodcodes. */
    val ALPS_TVH512_PROFIEL = Knopprofiel(
        naam = "Alps TVH30_39T512 (PoC-portofoon, draaiknop)",
        merk = "Alps / ODM",
        herkenning = listOf("TVH30_39T512", "TVH30", "39T512"),
        ptt = setOf(229, 133),
        nood = setOf(223, 135),
        kanaalOmhoog = setOf(100407, 220, 166, 87),
        kanaalOmlaag = setOf(100412, 221, 167, 88),
        kanaalZeggen = setOf(132),
        draaiknopKanalen = 16,
        herkendeBroadcasts = STANDAARD_POC + INRICO_DFL,
        bewijsdiepte =
            "eigen profiel (losgekoppeld van T522A; verifieer kanaal/nood met de leermodus)",
        opmerking =
            "Alleen PTT bevestigd. Kanaal/nood breed: relatieve scan 407/412 + " +
                "absolute 220/221, 166/167, 87/88.",
    )

    /** Alle ingebouwde profielen. */
    val LIJST: List<Knopprofiel> = listOf(
        ALPS_TVH512_PROFIEL,
        T522A_PROFIEL,
        Knopprofiel(
            naam = "Inrico T529A / T526 (draaiknop 16)",
            merk = "Inrico",
            herkenning = listOf("T529", "T526"),
            ptt = setOf(133, 230, 142),
            nood = setOf(135, 229),
            kanaalZeggen = setOf(132),
            draaiknopKanalen = 16,
            herkendeBroadcasts = STANDAARD_POC + INRICO_DFL,
            bewijsdiepte = "zeker (fabrikantsconfig T529A)",
        ),
        Knopprofiel(
            naam = "Inrico T640A / T640 / T710A (draaiknop 16)",
            merk = "Inrico",
            herkenning = listOf("T640", "T710"),
            ptt = setOf(133, 142, 230),
            nood = setOf(135, 229),
            kanaalZeggen = setOf(132),
            draaiknopKanalen = 16,
            herkendeBroadcasts = STANDAARD_POC + INRICO_DFL,
            bewijsdiepte = "aannemelijk (zelfde knopplatform)",
        ),
        Knopprofiel(
            naam = "Inrico T199 / T192 / T298 / T298S (3G, voorgangers T522A)",
            merk = "Inrico",
            herkenning = listOf("T199", "T192", "T298"),
            ptt = setOf(133, 142, 230),
            nood = setOf(135, 229),
            kanaalZeggen = setOf(132),
            draaiknopKanalen = 16,
            herkendeBroadcasts = STANDAARD_POC + INRICO_DFL,
            bewijsdiepte = "aannemelijk",
        ),
        Knopprofiel(
            naam = "Inrico T320",
            merk = "Inrico",
            herkenning = listOf("T320"),
            ptt = setOf(142, 230, 133),
            nood = setOf(229, 135),
            kanaalOmhoog = setOf(220),
            kanaalOmlaag = setOf(221),
            draaiknopKanalen = 32,
            herkendeBroadcasts = STANDAARD_POC + INRICO_DFL,
            bewijsdiepte = "zeker (PTT 142 gemeten)",
            opmerking = "Eindeloze draaiknop = volume; kanaal via zijknoppen of leermodus.",
        ),
        Knopprofiel(
            naam = "Inrico T310 / T310R",
            merk = "Inrico",
            herkenning = listOf("T310"),
            ptt = setOf(142, 230, 133),
            nood = setOf(229, 135),
            kanaalOmhoog = setOf(220),
            kanaalOmlaag = setOf(221),
            draaiknopKanalen = 32,
            herkendeBroadcasts = STANDAARD_POC + INRICO_DFL,
            bewijsdiepte = "aannemelijk",
        ),
        Knopprofiel(
            naam = "Inrico T330 / T338 / T740 / T740A (scherm + zijknoppen)",
            merk = "Inrico",
            herkenning = listOf("T330", "T338", "T740"),
            ptt = setOf(133, 142, 230),
            nood = setOf(135, 229),
            kanaalOmhoog = setOf(220),
            kanaalOmlaag = setOf(221),
            draaiknopKanalen = 32,
            herkendeBroadcasts = STANDAARD_POC + INRICO_DFL,
            bewijsdiepte = "aannemelijk",
        ),
        Knopprofiel(
            naam = "Inrico S380 (smart, touchscreen)",
            merk = "Inrico",
            herkenning = listOf("S380", "PD03"),
            ptt = setOf(289),
            nood = setOf(291),
            kanaalOmhoog = setOf(293),
            kanaalOmlaag = setOf(292),
            kanaalZeggen = setOf(290),
            naamZeggen = setOf(131),
            knopstandBasis = 132,
            draaiknopKanalen = 32,
            herkendeBroadcasts = STANDAARD_POC + INRICO_DFL,
            bewijsdiepte = "zeker (op het toestel gemeten)",
            opmerking =
                "Gemeten: PTT 289, SOS 291, kanaal +293/-292, kanaalnaam 290, " +
                    "radionaam 131, knopstand-1 132.",
        ),
        Knopprofiel(
            naam = "Inrico S200 (smart, touchscreen)",
            merk = "Inrico",
            herkenning = listOf("S200"),
            ptt = setOf(229, 133, 142, 230),
            nood = emptySet(),                // bewust leeg: bovenste zijknop (231) schakelt het scherm
            schermknop = setOf(231),
            draaiknopKanalen = 32,
            herkendeBroadcasts = STANDAARD_POC + INRICO_DFL,
            bewijsdiepte = "PTT 229; bovenste zijknop (231) = scherm aan/uit (geen nood)",
            opmerking = "Bovenste zijknop schakelt het scherm (niet nood). Nood via de schermknop.",
        ),
        Knopprofiel(
            naam = "Inrico S100 / S300 / S300 Plus / IRC100 (smart, touchscreen)",
            merk = "Inrico",
            herkenning = listOf("S100", "S300", "IRC100"),
            ptt = setOf(133, 142, 230),
            nood = setOf(135, 229),
            draaiknopKanalen = 32,
            herkendeBroadcasts = STANDAARD_POC + INRICO_DFL,
            bewijsdiepte = "aannemelijk",
            opmerking = "Touchscreen: kanaal ook via het scherm; zijknop PTT + SOS bovenop.",
        ),
        Knopprofiel(
            naam = "Inrico PD660 (DMR+PoC, draaiknop 16)",
            merk = "Inrico",
            herkenning = listOf("PD660"),
            ptt = setOf(133, 142, 230),
            nood = setOf(135, 229),
            kanaalZeggen = setOf(132),
            draaiknopKanalen = 16,
            herkendeBroadcasts = STANDAARD_POC + INRICO_DFL,
            bewijsdiepte = "aannemelijk",
        ),
        Knopprofiel(
            naam = "Inrico TM-7 / TM-7Plus / TM-8 / TM-9 (mobilofoon)",
            merk = "Inrico",
            herkenning = listOf("TM-7", "TM7", "TM-8", "TM8", "TM-9", "TM9"),
            ptt = setOf(142, 230, 133),
            nood = setOf(229, 135),
            kanaalOmhoog = setOf(220),
            kanaalOmlaag = setOf(221),
            draaiknopKanalen = 32,
            herkendeBroadcasts = STANDAARD_POC + INRICO_DFL,
            bewijsdiepte = "aannemelijk",
        ),
        Knopprofiel(
            naam = "Hytera PNC370 / PNC360S",
            merk = "Hytera",
            herkenning = listOf("PNC370", "PNC360"),
            ptt = setOf(230),
            nood = setOf(229),
            // 131/132 = kanaalknoppen
            kanaalOmhoog = setOf(132),
            kanaalOmlaag = setOf(131),
            draaiknopKanalen = 16,
            herkendeBroadcasts = STANDAARD_POC + mapOf(
                // Meig-platform: toetsen komen ook als broadcast met extra keycode
                "com.meigsmart.meigkeyaccessibility.onkeyevent" to (Knopfunctie.FUNCTIE to Richting.KLIK),
            ),
            bewijsdiepte = "zeker (fabrikantsconfig PNC370: 131/132 = kanaalknoppen)",
            opmerking = "Meig-platform: toetsen komen ook als broadcast met extra keycode.",
        ),
        Knopprofiel(
            naam = "Hytera PNC380 / PNC380 Pro",
            merk = "Hytera",
            herkenning = listOf("PNC380"),
            ptt = setOf(230),
            nood = setOf(229),
            kanaalOmhoog = setOf(220),
            kanaalOmlaag = setOf(221),
            draaiknopKanalen = 16,
            herkendeBroadcasts = STANDAARD_POC + mapOf(
                "com.meigsmart.meigkeyaccessibility.onkeyevent" to (Knopfunctie.FUNCTIE to Richting.KLIK),
            ),
            bewijsdiepte = "zeker (fabrikantsconfig PNC380; 134 = video, niet gebruikt)",
        ),
        Knopprofiel(
            naam = "Hytera PNC460 / PNC550 / PNC560",
            merk = "Hytera",
            herkenning = listOf("PNC460", "PNC550", "PNC560"),
            ptt = setOf(230),
            nood = setOf(229),
            kanaalOmhoog = setOf(220),
            kanaalOmlaag = setOf(221),
            draaiknopKanalen = 64,
            herkendeBroadcasts = STANDAARD_POC,
            bewijsdiepte = "aannemelijk (Hytera PoC-platform)",
        ),
        Knopprofiel(
            naam = "Telo TE390 (zonder scherm)",
            merk = "Telo Systems",
            herkenning = listOf("TE390"),
            ptt = setOf(266),
            kanaalOmhoog = setOf(268),
            kanaalZeggen = setOf(270),
            draaiknopKanalen = 16,
            herkendeBroadcasts = STANDAARD_POC,
            bewijsdiepte = "zeker (fabrikantsconfig TE390)",
            opmerking = "Geen scherm: alles via spraak. Draaiknop meldt als 'volgend kanaal' (268).",
        ),
        Knopprofiel(
            naam = "Telo TE580 / TE580Plus / TE590 / TE590Plus",
            merk = "Telo Systems",
            herkenning = listOf("TE580", "TE590", "SY580", "SY590"),
            ptt = setOf(266, 230),
            nood = setOf(267, 229),
            kanaalOmhoog = setOf(268, 220),
            kanaalOmlaag = setOf(269, 221),
            kanaalZeggen = setOf(270),
            draaiknopKanalen = 16,
            herkendeBroadcasts = STANDAARD_POC,
            bewijsdiepte = "aannemelijk (Telo-platform, 266-270 reeks)",
            opmerking = "Draaiknop met 16 standen + noodknop bovenop.",
        ),
        Knopprofiel(
            naam = "Telo TE300 / TE300K",
            merk = "Telo Systems",
            herkenning = listOf("TE300"),
            ptt = setOf(266, 230),
            nood = setOf(267, 229),
            kanaalOmhoog = setOf(268),
            kanaalOmlaag = setOf(269),
            draaiknopKanalen = 16,
            herkendeBroadcasts = STANDAARD_POC,
            bewijsdiepte = "aannemelijk",
        ),
        Knopprofiel(
            naam = "Kirisun M50 / M60",
            merk = "Kirisun",
            herkenning = listOf("M50", "M60", "KIRISUN"),
            ptt = setOf(230, 142),
            nood = setOf(229),
            kanaalOmhoog = setOf(220),
            kanaalOmlaag = setOf(221),
            draaiknopKanalen = 16,
            herkendeBroadcasts = STANDAARD_POC,
            bewijsdiepte = "aannemelijk (standaard PoC-platform)",
        ),
        Knopprofiel(
            naam = "Boxchip S700A / S900A",
            merk = "Boxchip",
            herkenning = listOf("S700", "S900", "BOXCHIP"),
            ptt = setOf(230, 142),
            nood = setOf(229),
            kanaalOmhoog = setOf(220),
            kanaalOmlaag = setOf(221),
            draaiknopKanalen = 16,
            herkendeBroadcasts = STANDAARD_POC,
            bewijsdiepte = "aannemelijk",
        ),
        Knopprofiel(
            naam = "Anysecu / Unipro (F22, F25, F30, S88, 3G/4G)",
            merk = "Unipro",
            herkenning = listOf("F22", "F25", "F30", "S88", "UNIPRO", "ANYSECU"),
            ptt = setOf(230, 142),
            nood = setOf(229),
            kanaalOmhoog = setOf(220),
            kanaalOmlaag = setOf(221),
            draaiknopKanalen = 16,
            herkendeBroadcasts = STANDAARD_POC + UNIPRO,
            bewijsdiepte = "aannemelijk (unipro.hotkey.* broadcasts)",
        ),
        Knopprofiel(
            naam = "Runbo E81 / E85 / K1 / K8",
            merk = "Runbo",
            herkenning = listOf("RUNBO", "E81", "E85", "K8"),
            ptt = setOf(230, 142),
            nood = setOf(229),
            draaiknopKanalen = 16,
            herkendeBroadcasts = STANDAARD_POC + RUNBO,
            bewijsdiepte = "aannemelijk (com.runbo.* broadcasts)",
        ),
        Knopprofiel(
            naam = "Sonim XP5plus / XP8 / XP10",
            merk = "Sonim",
            herkenning = listOf("XP5", "XP8", "XP10", "SONIM"),
            ptt = setOf(230),
            nood = setOf(229),
            draaiknopKanalen = 64,
            herkendeBroadcasts = STANDAARD_POC + SONIM,
            bewijsdiepte = "aannemelijk (com.sonim.intent.* broadcasts)",
        ),
        Knopprofiel(
            naam = "Motorola LEX F10 / LEX L11",
            merk = "Motorola Solutions",
            herkenning = listOf("LEX F10", "LEX L11", "LEX"),
            ptt = setOf(228),
            nood = setOf(229),
            draaiknopKanalen = 64,
            herkendeBroadcasts = STANDAARD_POC,
            bewijsdiepte = "zeker (PTT 228 gemeten)",
        ),
        Knopprofiel(
            naam = "Motorola Evolve / TLK / MOTOTRBO Ion",
            merk = "Motorola Solutions",
            herkenning = listOf("EVOLVE", "TLK", "ION"),
            ptt = setOf(230, 228),
            nood = setOf(229),
            kanaalOmhoog = setOf(220),
            kanaalOmlaag = setOf(221),
            draaiknopKanalen = 64,
            herkendeBroadcasts = STANDAARD_POC,
            bewijsdiepte = "aannemelijk",
            opmerking = "Sommige Motorola-toestellen leveren PTT alleen aan de app die in Settings > Programmable keys gekozen is.",
        ),
        Knopprofiel(
            naam = "Ulefone Armor (18T/20WT/26WT) met PTT-knop",
            merk = "Ulefone",
            herkenning = listOf("ARMOR"),
            ptt = setOf(381, 301, 131),
            nood = setOf(229),
            draaiknopKanalen = 64,
            herkendeBroadcasts = STANDAARD_POC,
            bewijsdiepte = "zeker (381/301/131 gemeten; verschilt per model)",
            opmerking = "Leermodus aanbevolen: de aanpasbare knop kan meerdere codes sturen.",
        ),
        Knopprofiel(
            naam = "Urovo DT30",
            merk = "Urovo",
            herkenning = listOf("DT30", "UROVO"),
            ptt = setOf(520, 521, 522),
            nood = setOf(229),
            draaiknopKanalen = 64,
            herkendeBroadcasts = STANDAARD_POC,
            bewijsdiepte = "zeker (520-522 gemeten)",
        ),
        Knopprofiel(
            naam = "Caltta PH660 / PH690",
            merk = "Caltta",
            herkenning = listOf("PH660", "PH690", "CALTTA"),
            ptt = setOf(230),
            nood = setOf(229),
            kanaalOmhoog = setOf(220),
            kanaalOmlaag = setOf(221),
            draaiknopKanalen = 16,
            herkendeBroadcasts = STANDAARD_POC,
            bewijsdiepte = "aannemelijk",
        ),
    )

    /** Generiek profiel: alle codes uit de lijst; kanaalcodes zonder de PTT-codes. */
    val GENERIEK = Knopprofiel(
        naam = "Generic PoC radio",
        merk = "—",
        herkenning = emptyList(),
        ptt = LIJST.flatMap { it.ptt }.toSet(),
        nood = LIJST.flatMap { it.nood }.toSet(),
        kanaalOmhoog = LIJST.flatMap { it.kanaalOmhoog }.toSet() - LIJST.flatMap { it.ptt }.toSet(),
        kanaalOmlaag = LIJST.flatMap { it.kanaalOmlaag }.toSet() - LIJST.flatMap { it.ptt }.toSet(),
        kanaalZeggen = LIJST.flatMap { it.kanaalZeggen }.toSet() - LIJST.flatMap { it.ptt }.toSet(),
        draaiknopKanalen = 16,
        herkendeBroadcasts = STANDAARD_POC + INRICO_DFL + RUNBO + SONIM + UNIPRO,
        bewijsdiepte = "onbekend toestel — leermodus gebruiken",
    )

    /** Profiel voor de telefoon (on-screen PTT). */
    val TELEFOON = GENERIEK.copy(
        naam = "Phone (on-screen PTT)",
        draaiknopKanalen = 120,
        bewijsdiepte = "telefoon",
    )

    /** Generiek profiel voor Inrico-toestellen die niet in de lijst staan. */
    val INRICO_GENERIEK = Knopprofiel(
        naam = "Inrico (model niet in lijst)",
        merk = "Inrico",
        herkenning = emptyList(),
        ptt = setOf(133, 142, 230),
        nood = setOf(135, 229),
        kanaalOmhoog = setOf(220),
        kanaalOmlaag = setOf(221),
        kanaalZeggen = setOf(132),
        draaiknopKanalen = 16,
        herkendeBroadcasts = STANDAARD_POC + INRICO_DFL,
        bewijsdiepte = "patroonherkenning — controleer met de leermodus",
    )

    /** Leg de Android-kenmerken van het toestel samen voor patroonherkenning. */
    fun kenmerken(): String = listOf(
        Build.MODEL, Build.DEVICE, Build.PRODUCT, Build.MANUFACTURER,
        Build.BRAND, Build.HARDWARE, Build.BOARD, Build.DISPLAY,
    ).joinToString(" ") { it.orEmpty() }.uppercase()

    /**
     * Passes a null context, so the touchscreen step in herkenIntern is skipped. A device that
     * matches nothing earlier in the chain therefore always gets TELEFOON here and never reaches
     * GENERIEK through the touchscreen step.
     */
    fun herken(): Knopprofiel = herken(null)

    /**
     * Kies het passende profiel. Volgorde:
     * 1) profiel met een modelnaam die in Build.MODEL voorkomt,
     * 2) bekend merk in de kenmerken → Inrico- of generiek profiel,
     * 3) onbekende fabrikant met een Inrico-achtig modelpatroon → Inrico-profiel,
     * 4) onbekende fabrikant met een TVH-modelpatroon → Alps-profiel,
     * 5) toestel zonder touchscreen → generiek profiel,
     * 6) anders het telefoon-profiel.
     */
    fun herken(ctx: android.content.Context?): Knopprofiel = try {
        // Everything that can throw runs inside this call: reading the Build fields, compiling the
        // regexes and querying the package manager. Catching Throwable rather than Exception means
        // errors are also turned into the fallback profile. Callers can therefore rely on always
        // receiving a non-null profile.
        herkenIntern(ctx)
    } catch (e: Throwable) {
        // Bij elke fout valt de herkenning terug op het telefoon-profiel.
        TELEFOON
    }

    /**
     * Each step either returns a profile immediately or falls through to the next, so earlier
     * steps always take precedence. Two different inputs are used. The brand test looks at the
     * joined string of eight build fields, while the model-token and pattern tests look only at
     * the model. A brand word in another field, such as the board or display, can therefore still
     * select a brand profile.
     */
    private fun herkenIntern(ctx: android.content.Context?): Knopprofiel {
        // The eight build fields are joined with spaces, with null fields turned into empty text,
        // and the result is uppercased. The brand test that follows is a plain substring search on
        // this string, so a brand word also counts when it sits inside a longer token or spans
        // field values.
        val kenmerken = kenmerken()
        // A null model becomes an empty string, which makes every later model test fail and leaves
        // only the brand and touchscreen steps. The herkenning entries are also uppercased before
        // `contains`, so the match ignores case. It is a substring test, so a model "AB T777X"
        // would match a listed token "T777". LIJST is scanned in declaration order and the first
        // profile with any matching token wins. Moving a profile up or down can change which
        // device gets it when tokens overlap.
        val model = (Build.MODEL ?: "").uppercase().trim()
        // Eerst een profiel waarvan een modelnaam in Build.MODEL voorkomt.
        LIJST.firstOrNull { profiel ->
            profiel.herkenning.any { model.contains(it.uppercase()) }
        }?.let { return it }
        // Generiek op merk/model-patroon.
        val merken = listOf("INRICO", "HYTERA", "TELO", "KIRISUN", "BOXCHIP", "RUNBO",
            "SONIM", "CALTTA", "UNIPRO", "ANYSECU")
        // Bekend merk: generiek profiel; Inrico krijgt het Inrico-profiel.
        if (merken.any { kenmerken.contains(it) }) {
            // A device matching any brand word but no model token gets a broad profile rather than
            // falling through to the pattern steps. The first brand word leads to its dedicated
            // generic profile, and all other brands get GENERIEK. GENERIEK holds the union of
            // every listed profile's PTT and emergency codes. Its channel sets drop every code
            // that any profile uses for PTT. For example, 131 is a PTT code in one profile and a
            // channel-down code in another, so GENERIEK's channel-down set omits 131.
            return if (kenmerken.contains("INRICO")) INRICO_GENERIEK else GENERIEK
        }
        // Lege of generieke fabrikant: herken het toestel aan het modelpatroon.
        val fabrikant = (Build.MANUFACTURER ?: "").uppercase()
        // Unlike the brand test, this is an exact comparison of the whole manufacturer string
        // against the list, not a substring search. A manufacturer equal to one listed word
        // qualifies, but the same word with a suffix added does not. An empty manufacturer,
        // including a null one, also qualifies. The two pattern steps below only run when this
        // flag is true.
        val generiekeFabrikant = fabrikant.isEmpty() || fabrikant in
            listOf("ALPS", "UNKNOWN", "DEFAULT", "WHEATEK", "MEDIATEK")
        // The pattern is anchored with `^`, and `containsMatchIn` is applied to each word
        // separately, so it matches only at the start of a word. A word qualifies when it begins
        // with one of the prefixes, an optional hyphen and one to four digits, with anything
        // allowed afterwards. "T777", "TM-9X" and "S5" match; "XT900" and "TV12" do not. For
        // "TM-9X", the single-letter T branch fails on M, and the regex then backtracks to TM.
        val huismodel = Regex("^(T|S|TM|IRC|PD|PNC|TE|PH|M|F)-?\\d{1,4}")
        // Splitting on space, underscore, slash and comma lets a prefix that sits after a
        // separator still count as a word start. For example, "AB_T777/X" gives the words AB, T777
        // and X, and T777 then matches. Empty pieces from doubled or leading separators are
        // dropped.
        val modelwoorden = model.split(' ', '_', '/', ',').filter { it.isNotEmpty() }
        // Both conditions are required. A manufacturer-specific model with the same shape is left
        // to later steps, and a qualifying manufacturer without a matching word moves on to the
        // TVH test. This returns the generic profile of the first brand in merken.
        if (generiekeFabrikant && modelwoorden.any { huismodel.containsMatchIn(it) }) {
            return INRICO_GENERIEK
        }
        // Only the first branch of the alternation is anchored. The second branch, two digits, a T
        // and three digits, may occur anywhere in a word. "TVH31" matches the first branch;
        // "AB40T600" matches the second. This test runs after the prefix pattern, so a word that
        // fits both gets the profile above. "TVH31" itself fails the prefix pattern, because V
        // follows the T where a digit or hyphen is needed.
        val grofHuismodel = Regex("^TVH\\d+|\\d{2}T\\d{3}")
        // This branch has the same manufacturer requirement as the step before. A matching word
        // returns the profile whose own herkenning tokens were already tried in the first step.
        // Here it is chosen by the looser model shape instead.
        if (generiekeFabrikant && modelwoorden.any { grofHuismodel.containsMatchIn(it) }) {
            return ALPS_TVH512_PROFIEL
        }
        // This step runs only when a context was passed. With a null context it is skipped, and
        // the device goes straight to TELEFOON.
        ctx?.let { c ->
            if (!c.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN)) {
                // A device that reports no touchscreen feature is treated as a button-only radio.
                // It gets GENERIEK, which contains every known PTT, emergency and channel code
                // rather than one device's set.
                return GENERIEK
            }
        }
        // TELEFOON is a copy of GENERIEK, so it carries the same key-code and broadcast sets. Only
        // the name, the evidence text and draaiknopKanalen differ, and draaiknopKanalen is 120
        // instead of 16. A phone that also has hardware keys therefore still has them mapped.
        return TELEFOON
    }
}

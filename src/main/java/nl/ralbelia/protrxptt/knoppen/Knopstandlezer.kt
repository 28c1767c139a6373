package nl.ralbelia.protrxptt.knoppen

import java.io.File

/**
 * Leest de stand van de fysieke kanaal-/modusknop uit het systeem.
 *
 * Probeert eerst vaste kernelbestanden, dan Android-eigenschappen en tot slot
 * een zoektocht in /sys en /proc naar bestanden waarvan de naam op een
 * kanaalknop wijst. Elke read staat in try/catch; als niets werkt krijg je null.
 */
object Knopstandlezer {

    /** Laatste geslaagde uitlezing; getoond in het debugvenster. */
    @Volatile var laatstePad: String? = null
        private set
    @Volatile var laatsteWaarde: Int? = null
        private set

    /** Kernelbestanden die de kanaal-/schakelaarstand als tekst kunnen bevatten. */
    private val PADEN = listOf(
        "/sys/class/switch/channel/state",
        "/sys/class/switch/inrico_channel/state",
        "/sys/class/switch/rotary/state",
        "/sys/class/switch/knob/state",
        "/sys/class/switch/chan_sw/state",
        "/sys/class/channel/channel/state",
        "/sys/devices/platform/channel/channel_state",
        "/sys/devices/platform/gpio-keys/channel",
        "/sys/kernel/channel/state",
        "/proc/channel",
        "/proc/channel_state",
        "/proc/inrico/channel",
        "/sys/class/misc/channel/state",
        "/sys/bus/platform/devices/channel/state",
    )

    /** Android-eigenschappen die de kanaalstand kunnen bevatten. */
    private val EIGENSCHAPPEN = listOf(
        "sys.channel.state",
        "persist.sys.channel",
        "ro.channel.state",
        "sys.inrico.channel",
        "persist.sys.channel.num",
        "sys.knob.channel",
    )

    /** Mappen die doorzocht worden naar namen die op [NAAM] passen. */
    private val SCANDIRS = listOf("/sys/class/switch", "/sys/class", "/sys/devices/platform", "/proc")

    /** Trefwoorden waar een kernel-interface zich uit verraadt. */
    private val NAAM = Regex(
        "channel|knob|rotary|encoder|chan[_-]?sw|inrico|dial|selector|band|sw[_-]?\\d|swch",
        RegexOption.IGNORE_CASE
    )

    private val WAARDEBESTAND = listOf("state", "value", "position", "channel", "chan", "num")

    /** Gevonden kanaalbestand, zodat we het niet elke keer opnieuw zoeken. */
    @Volatile private var werkendPad: String? = null
    /** Tijdstip (ms) van de laatste zoektocht; beperkt hoe vaak er gezocht wordt. */
    @Volatile private var laatsteScan: Long = 0

    /** Is er een kanaalbron bekend? */
    val heeftPad: Boolean get() = werkendPad != null || laatstePad != null

    /**
     * Eerste geslaagde uitlezing proberen, in volgorde: gevonden pad -> vaste
     * bekende paden -> Android-eigenschap -> ontdekking. Nooit een exception naar buiten.
     */
    fun lees(): Int? {
        // Eerst het eerder gevonden pad.
        werkendPad?.let { pad ->
            leesPad(pad)?.let { onthoud(pad, it); return it }
        }
        for (pad in PADEN) {
            // Storing the fixed path lets later calls try it first and skip the rest of the list.
            leesPad(pad)?.let { werkendPad = pad; onthoud(pad, it); return it }
        }
        // A property hit sets only laatstePad and not werkendPad, so discovery can still run on
        // later calls.
        leesEigenschap()?.let { (naam, nr) ->
            onthoud(naam, nr); return nr
        }
        // Ontdekking leest veel bestanden; hooguit eens per 3 s zolang er geen pad bekend is.
        val nu = System.currentTimeMillis()
        // laatsteScan starts at 0, so the first call without a known path scans at once.
        // werkendPad is never cleared here, so after one discovery no further scan runs.
        if (werkendPad == null && nu - laatsteScan > 3000L) {
            laatsteScan = nu
            ontdek()?.let { pad ->
                werkendPad = pad
                // This reads the path again because ontdek returns only the path. If this second
                // read fails, werkendPad stays set and null is returned.
                leesPad(pad)?.let { onthoud(pad, it); return it }
            }
        }
        return null
    }

    /**
     * Diagnose: wat WEL leesbaar is, voor het debugvenster. Bewust afgeschermd,
     * want een raar apparaat mag deze functie niet laten vallen.
     */
    fun diagnose(): List<String> {
        val uit = mutableListOf<String>()
        try {
            // Eerst de vaste paden.
            for (pad in PADEN) {
                val f = File(pad)
                if (!f.canRead()) continue
                uit.add("$pad = ${ruw(f)}")
            }
            // Standaard Android switch-class: elk leesbaar state-bestand opnemen.
            File("/sys/class/switch").listFiles()?.forEach { d ->
                if (uit.size >= 18) return@forEach
                val f = File(d, "state")
                if (!f.canRead()) return@forEach
                // This skips paths already added from PADEN, such as
                // /sys/class/switch/channel/state.
                if (uit.none { it.startsWith(f.path) }) uit.add("${f.path} = ${ruw(f)}")
            }
            // Input-apparaten waarvan de naam op een kanaalknop wijst.
            File("/sys/class/input").listFiles()?.forEach { d ->
                if (uit.size >= 18) return@forEach
                val n = File(d, "name")
                if (!n.canRead()) return@forEach
                val naam = ruw(n)
                if (naam.contains(NAAM)) uit.add("${d.name}: $naam")
            }
            // Een brede maar begrensde speurtocht naar kanaalknop-sporen.
            for (root in SCANDIRS) {
                val dir = File(root)
                if (!dir.isDirectory) continue
                val items = dir.listFiles()?.filter { it.name.contains(NAAM) } ?: continue
                for (item in items) for (kandidaat in kandidaten(item)) {
                    // break leaves only the inner loop; the outer loops keep going but add
                    // nothing.
                    if (uit.size >= 18) break
                    if (!kandidaat.canRead()) continue
                    if (uit.none { it.startsWith(kandidaat.path) }) {
                        uit.add("${kandidaat.path} = ${ruw(kandidaat)}")
                    }
                }
            }
        } catch (_: Throwable) {
            // Diagnose mag nooit laten vastlopen; geef terug wat er al is.
        }
        // A placeholder line, so the list returned is never empty.
        if (uit.isEmpty()) uit.add("(geen kanaal-/switch-bestanden leesbaar)")
        return uit
    }

    /** Brede, maar begrensde speurtocht naar een leesbare kanaalbron. */
    private fun ontdek(): String? {
        try {
            for (root in SCANDIRS) {
                val dir = File(root)
                if (!dir.isDirectory) continue
                val items = dir.listFiles()?.filter { it.name.contains(NAAM) } ?: continue
                for (item in items) for (kandidaat in kandidaten(item)) {
                    if (leesPad(kandidaat.path) != null) return kandidaat.path
                }
            }
        } catch (_: Throwable) {}
        return null
    }

    /**
     * For a matched directory, try the WAARDEBESTAND names inside it. A matched file is itself the
     * only candidate.
     */
    private fun kandidaten(item: File): List<File> =
        if (item.isDirectory) WAARDEBESTAND.map { File(item, it) } else listOf(item)

    private fun onthoud(pad: String, st: Int) { laatstePad = pad; laatsteWaarde = st }

    /**
     * Limited to 16 characters for the debug screen, with "?" when reading fails.
     */
    private fun ruw(f: File): String =
        runCatching { f.readText().trim().take(16) }.getOrDefault("?")

    private fun leesEigenschap(): Pair<String, Int>? {
        return try {
            // Reached via reflection. Any failure, such as the class being absent, makes the
            // result null.
            val cls = Class.forName("android.os.SystemProperties")
            val get = cls.getMethod("get", String::class.java)
            for (naam in EIGENSCHAPPEN) {
                val waarde = get.invoke(null, naam) as? String ?: continue
                // Non-numeric values are skipped, and the next property is tried.
                val nr = waarde.trim().toIntOrNull() ?: continue
                if (nr in 1..64) return naam to nr
            }
            null
        } catch (_: Throwable) { null }
    }

    private fun leesPad(pad: String): Int? = try {
        val f = File(pad)
        if (!f.canRead()) null
        else {
            // Keeps only the last three characters and then their digits, so "channel=12" gives
            // "=12" and then 12, and "a1b2" gives "1b2" and then 12. Anything outside 1..64, such
            // as "0" or "100", is rejected.
            val t = f.readText().trim().takeLast(3)
            val nr = t.filter { it.isDigit() }.toIntOrNull()
            if (nr != null && nr in 1..64) nr else null
        }
    } catch (_: Throwable) { null }
}

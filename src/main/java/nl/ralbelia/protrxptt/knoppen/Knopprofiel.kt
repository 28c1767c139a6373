package nl.ralbelia.protrxptt.knoppen

/**
 * Knopprofiel van één handset: welke keycodes en broadcasts bij welke knopfunctie horen.
 */
data class Knopprofiel(
    /** Leesbare naam van het profiel. */
    val naam: String,
    /** Merk van de handset. */
    val merk: String,
    /** Tekenreeksen waaraan dit profiel herkend wordt. */
    val herkenning: List<String>,

    // --- Keycodes per knopfunctie --------------------------------

    /** Keycodes van de PTT-knop. */
    val ptt: Set<Int>,
    /** Keycodes van de noodknop. */
    val nood: Set<Int> = emptySet(),
    /** Keycodes voor kanaal omhoog. */
    val kanaalOmhoog: Set<Int> = emptySet(),
    /** Keycodes voor kanaal omlaag. */
    val kanaalOmlaag: Set<Int> = emptySet(),
    /** Keycodes voor het uitspreken van het kanaal. */
    val kanaalZeggen: Set<Int> = emptySet(),
    /** Keycodes voor het uitspreken van de naam. */
    val naamZeggen: Set<Int> = emptySet(),
    /** Keycodes van de schermknop. */
    val schermknop: Set<Int> = emptySet(),
    /** Keycode van knopstand 1; null als die niet bekend is. */
    val knopstandBasis: Int? = null,
    /** Keycodes die op het toestel de leermodus bedienen. */
    val leermodusCodes: Set<Int> = emptySet(),

    /** Maximaal aantal kanalen. */
    val draaiknopKanalen: Int,
    /** Broadcast-actie -> [Knopfunctie] en [Richting]. */
    val herkendeBroadcasts: Map<String, Pair<Knopfunctie, Richting>> = emptyMap(),
    /** Of de noodknop twee seconden ingedrukt moet worden. */
    val nood2Seconden: Boolean = true,
    /** Hoe zeker de gegevens van dit profiel zijn. */
    val bewijsdiepte: String,
    /** Vrije opmerking bij het profiel. */
    val opmerking: String = "",
) {
    /**
     * Direction of a broadcast in herkendeBroadcasts. Each action string maps to exactly one
     * function-and-direction pair, so a button whose press and release arrive as different actions
     * needs one map entry for each action.
     */
    enum class Richting {
        DOWN,
        UP,
        KLIK,
    }
}

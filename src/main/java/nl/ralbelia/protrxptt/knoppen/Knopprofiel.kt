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
    val scherm: Set<Int> = emptySet(),
    /** Keycode van knopstand 1; null als die niet bekend is. */
    val knopStand1: Int? = null,

    /** Maximaal aantal kanalen. */
    val maxKanalen: Int,
    /** Broadcast-actie -> [Knopfunctie] en [Richting]. */
    val broadcasts: Map<String, Pair<Knopfunctie, Richting>> = emptyMap(),
    /** Of de noodknop twee seconden ingedrukt moet worden. */
    val nood2Seconden: Boolean = true,
    /** Hoe zeker de gegevens van dit profiel zijn. */
    val zekerheid: String,
    /** Vrije opmerking bij het profiel. */
    val opmerking: String = "",
) {
    /**
     * Direction of a broadcast in broadcasts. Each action string maps to exactly one
     * function-and-direction pair, so a button whose press and release arrive as different actions
     * needs one map entry for each action.
     */
    enum class Richting {
        DOWN,
        UP,
        KLIK,
    }
}

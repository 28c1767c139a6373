package nl.ralbelia.protrxptt.net

/** Een lid met kanaal, online-status en optionele positie. */
data class Lid(
    val id: Int,
    val soort: String,
    val naam: String,
    val radioId: String,
    val kanaalId: Int,
    val online: Boolean,
    val lat: Double? = null,
    val lon: Double? = null,
    val extern: Boolean = false
)

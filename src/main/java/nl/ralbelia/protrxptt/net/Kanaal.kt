/*
 * Channel record; virtueel defaults from the id threshold.
 */
package nl.ralbelia.protrxptt.net

data class Kanaal(
    val id: Int,
    val naam: String,
    val gedeeld: Boolean = false,
    /** Virtueel kanaal (IDs ≥ 2^30). */
    val virtueel: Boolean = id >= Protocol.VIRTUEEL_VANAF
)

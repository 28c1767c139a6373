/*
 * Holds the service's visible state as an immutable data class whose defaults describe a
 * logged-out, disconnected service, with the current value kept in one shared state flow. Callers
 * change it by assigning a modified copy, as NoodAftelling does with noodAftellen.
 */
package nl.ralbelia.protrxptt.dienst

import kotlinx.coroutines.flow.MutableStateFlow

import nl.ralbelia.protrxptt.net.Kanaal
import nl.ralbelia.protrxptt.net.Lid

/** Zichtbare toestand van de dienst. */
data class Toestand(
    val ingelogd: Boolean = false,
    val verbonden: Boolean = false,
    val statusTekst: String = "Off",
    val naam: String = "",
    val radioId: String = "",
    val latencyMs: Int = -1,
    val simBalkjes: Int = -1,
    val beveiligd: Boolean = false,
    val kaartBeschikbaar: Boolean = true,
    val sprekerId: String = "",
    val kanalen: List<Kanaal> = emptyList(),
    val kanaalId: Int = 0,
    val kanaalNaam: String = "—",
    val noodkanaalId: Int? = null,
    val zendt: Boolean = false,
    val ontvangt: Boolean = false,
    val spreker: String = "",
    val bezet: Boolean = false,
    val noodActief: Boolean = false,
    val videoActief: Boolean = false,
    val noodAftellen: Int = 0,
    val priveMet: String? = null,
    val gps: String = "no fix",
    val profielNaam: String = "",
    val maxKanalen: Int = 16,
    val logregels: List<String> = emptyList(),
    val leden: List<Lid> = emptyList(),
    val geblokkeerd: Boolean = false,
    val beheerMelding: String = "",
) {
    /**
     * As a companion member this flow is one instance shared by every reader and writer;
     * MutableStateFlow skips values equal to the current one, so assigning an unchanged copy
     * notifies no observer.
     */
    companion object { val flow = MutableStateFlow(Toestand()) }   // gedeelde, waarneembare toestand
}

/*
 * Orders members ascending by their radio id using compareValues, for sorting member lists.
 */
package nl.ralbelia.protrxptt.dienst

import nl.ralbelia.protrxptt.net.Lid

/** Sorteert leden op radio-id. */
class LedenVergelijker : Comparator<Lid> {
    override fun compare(a: Lid, b: Lid): Int = compareValues(a.radioId, b.radioId)
}

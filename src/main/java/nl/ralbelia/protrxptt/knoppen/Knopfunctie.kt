/*
 * The actions a physical button can be assigned to.
 */
package nl.ralbelia.protrxptt.knoppen

enum class Knopfunctie { PTT, NOOD, KANAAL_OMHOOG, KANAAL_OMLAAG, KANAAL_ZEGGEN, NAAM_ZEGGEN, SCHERM, FUNCTIE }

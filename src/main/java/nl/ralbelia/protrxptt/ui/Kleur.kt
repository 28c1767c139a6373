/*
 * Defines the app's fixed palette of opaque Compose colors (alpha 0xFF) as named constants in one
 * object.
 */
package nl.ralbelia.protrxptt.ui

import androidx.compose.ui.graphics.Color

object Kleur {
    val bg = Color(0xFF0B1420)
    val panel = Color(0xFF14243A)
    val inset = Color(0xFF0F1D2E)
    val line = Color(0xFF23405F)
    val ink = Color(0xFFE8EEF5)
    val dim = Color(0xFF8FA8C4)
    val faint = Color(0xFF55708E)
    /**
     * idle and tx share RGB with OsmKaart's hard-coded marker strings #43A047 and #E53935, so
     * change both together.
     */
    val idle = Color(0xFF43A047)
    val tx = Color(0xFFE53935)
    val blue = Color(0xFF2E86E8)
    val idleBadgeBg = Color(0xFF2F5738)
    val idleBadgeInk = Color(0xFF9EC2A6)
    val noodBg = Color(0xFF3A1412)
}

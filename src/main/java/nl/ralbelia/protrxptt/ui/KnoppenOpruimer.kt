package nl.ralbelia.protrxptt.ui

import androidx.compose.runtime.DisposableEffectResult
import nl.ralbelia.protrxptt.knoppen.Knoppen

/** Helper zodat DisposableEffect alles opruimt als we weggaan. */
class KnoppenOpruimer : DisposableEffectResult {
    /**
     * Compose calls this on leaving composition; both hooks are cleared then.
     */
    override fun dispose() {
        Knoppen.leerCallback = null
        Knoppen.ruweKijker = null
    }
}

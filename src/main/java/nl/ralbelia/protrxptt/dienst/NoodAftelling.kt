/*
 * Counts down once per second by reposting itself on dienst.hoofd, beeping and publishing the
 * remaining count until the emergency starts.
 */
package nl.ralbelia.protrxptt.dienst

import android.media.ToneGenerator

class NoodAftelling internal constructor(
    private var tel: Int,   // resterende seconden
    private val dienst: PortoDienst,
) : Runnable {   // telt elke seconde af tot de noodoproep start
    override fun run() {
        // With tel 3, two runs beep and show 2, then 1; the third run starts the emergency.
        tel--
        if (tel > 0) {
            dienst.t = dienst.t.copy(noodAftellen = tel)
            dienst.toon(ToneGenerator.TONE_PROP_BEEP2, 120)
            dienst.hoofd.postDelayed(this, 1000)
        } else {
            dienst.startNood()
        }
    }
}

package nl.ralbelia.protrxptt.dienst

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import nl.ralbelia.protrxptt.Instellingen
import nl.ralbelia.protrxptt.knoppen.Toesteltype

/** Start (optioneel) de dienst bij het opstarten van het toestel. */
class StartOntvanger : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val instellingen = Instellingen(context)
        val startSchermloos = !Toesteltype.isTelefoon(context)   // standaardwaarde: alleen op toestellen die geen telefoon zijn
        // Boot start requires a stored login; otherwise neither the service nor the watchdog is
        // started.
        if (instellingen.ingelogd() && instellingen.startBijBoot(startSchermloos)) {   // zie Instellingen.startBijBoot
            PortoDienst.start(context)
            Waakhond.plan(context)   // plant de waakhond opnieuw in
        }
    }
}

/*
 * Turns hardware button broadcasts into calls on a Knoppen.Luisteraar. The companion groups the
 * known action strings per button kind. registreer puts these into one IntentFilter, together with
 * the broadcast keys of the current Knoppen profile and the generic profile. onReceive matches
 * each action against the sets and hands any other action to Knoppen.broadcast. Both registreer
 * and stop swallow every error.
 */
package nl.ralbelia.protrxptt.knoppen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

/**
 * Vangt de broadcasts van de fysieke knoppen op (PTT, nood, kanaalknop, stemknoppen) en stuurt
 * ze door naar de luisteraar.
 */
class KnopOntvanger(private val luisteraar: Knoppen.Luisteraar) : BroadcastReceiver() {

    companion object {
        val PTT_NEER = setOf(
            "android.intent.action.PTT.down",
            "com.dfl.ptt.down",
            "com.android.PTT.ACTION_DOWN",
            "android.intent.action.PTT_DOWN",
        )

        val PTT_OP = setOf(
            "android.intent.action.PTT.up",
            "com.dfl.ptt.up",
            "com.android.PTT.ACTION_UP",
            "android.intent.action.PTT_UP",
        )

        // Nood-knop
        val SOS_NEER = setOf(
            "android.intent.action.SOS.down",
            "com.android.SOS.ACTION_DOWN",
            "android.intent.action.SOS",
        )

        val SOS_OP = setOf(
            "android.intent.action.SOS.up",
            "com.android.SOS.ACTION_UP",
        )

        // Kanaalknop
        val KANAAL_OMHOOG = setOf(
            "android.intent.action.knob.up",
            "android.intent.action.knob.right",
            "com.ruggear.intent.action.PTT.CHANNEL.next",
        )

        val KANAAL_OMLAAG = setOf(
            "android.intent.action.knob.down",
            "android.intent.action.knob.left",
            "com.ruggear.intent.action.PTT.CHANNEL.prev",
        )

        // Stem-knop / Knop1 / Knop3: korte druk = zeg kanaal, lange druk = zeg naam
        val ZEG_KANAAL = setOf("com.android.extKey.one.shortpress", "com.android.extKey.three.shortpress", "com.dfl.voice.down")
        val ZEG_NAAM = setOf("com.android.extKey.one.longpress", "com.android.extKey.three.longpress", "com.dfl.voice.longpress")
        // Absolute knopstand
        val KNOB_ABSOLUUT = setOf("com.dfl.knob", "android.intent.action.knob.change")

        /**
         * Set union drops duplicates, so each action appears once in the array.
         */
        fun alleActies(): Array<String> =
            (PTT_NEER + PTT_OP + SOS_NEER + SOS_OP + KANAAL_OMHOOG + KANAAL_OMLAAG
                    + ZEG_KANAAL + ZEG_NAAM + KNOB_ABSOLUUT).toTypedArray()
    }

    /** Registreer voor alle knopacties van dit toestelprofiel + de generieke knopprofielen. */
    fun registreer(ctx: Context) {
        try {
            // Profile keys may repeat the built-in actions; the union keeps the filter free of
            // duplicates.
            val acties = (alleActies().toSet()
                    + Knoppen.profiel().herkendeBroadcasts.keys
                    + Knopprofielen.GENERIEK.herkendeBroadcasts.keys)
            val filter = IntentFilter()
            acties.forEach { filter.addAction(it) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 a receiver registered at runtime must state whether it is
                // exported. RECEIVER_EXPORTED lets broadcasts sent by other apps reach it.
                ctx.registerReceiver(this, filter, Context.RECEIVER_EXPORTED)
            } else {
                ctx.registerReceiver(this, filter)
            }
        } catch (_: Throwable) {}
    }

    /**
     * unregisterReceiver throws when the receiver is not registered. The catch makes a second
     * stop, or a stop without registreer, harmless.
     */
    fun stop(ctx: Context) { try { ctx.unregisterReceiver(this) } catch (_: Throwable) {} }

    override fun onReceive(ctx: Context?, intent: Intent?) {
        try {
            if (intent == null) return
            val actie = intent.action ?: return
            // Branches are tried in order, so an action found in two sets fires only the earlier
            // call. KNOB_ABSOLUUT and actions that come only from profiles reach the else branch.
            when {
                actie in PTT_NEER -> luisteraar.pttIngedrukt()
                actie in PTT_OP -> luisteraar.pttLosgelaten()
                actie in SOS_NEER -> luisteraar.noodIngedrukt()
                actie in SOS_OP -> luisteraar.noodLosgelaten()
                actie in KANAAL_OMHOOG -> luisteraar.kanaalOmhoog()
                actie in KANAAL_OMLAAG -> luisteraar.kanaalOmlaag()
                actie in ZEG_KANAAL -> luisteraar.kanaalZeggen()
                actie in ZEG_NAAM -> luisteraar.naamZeggen()
                else -> Knoppen.broadcast(intent) // overige acties, o.a. com.dfl.knob
            }
        } catch (_: Throwable) {}
    }
}

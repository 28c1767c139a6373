package nl.ralbelia.protrxptt.knoppen

import android.content.Context
import android.os.Build
import nl.ralbelia.protrxptt.Instellingen
import java.util.Locale

/**
 * Gedeelde helpers over welk toesteltype we zijn en of de app als een gewone Android-telefoon werkt.
 */
object Toesteltype {

    /** true als het toestel als telefoon behandeld wordt, niet als portofoon. */
    fun isTelefoon(ctx: Context): Boolean {
        val inst = Instellingen(ctx)
        if (inst.alsPortofoon) return false                       // handmatig als portofoon ingesteld
        if (inst.profielKeuze != "auto") return inst.profielKeuze == "telefoon"
        // Automatisch: volgens het herkende knopprofiel.
        return Knoppen.profiel() == Knopprofielen.TELEFOON
    }

    /** Herkent de TM9-familie aan de Build-gegevens van het toestel. */
    val isTM9: Boolean get() {
        val v = (Build.MODEL + " " + Build.MANUFACTURER + " " + Build.DEVICE + " " + Build.PRODUCT + " " + Build.BRAND)
            .lowercase(Locale.ROOT)
        return v.contains("") || v.contains("") || v.contains("") ||
               ((v.contains("droi") || v.contains("drio")) && v.contains(""))
    }
}

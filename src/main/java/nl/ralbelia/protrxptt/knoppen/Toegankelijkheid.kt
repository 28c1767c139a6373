package nl.ralbelia.protrxptt.knoppen

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings

/**
 * Beheert de Toegankelijkheidsdienst ([ToetsDienst]) waarmee toetsen in elke app onderschept worden.
 */
object Toegankelijkheid {

    private fun id(ctx: Context) = ctx.packageName + "/" + ToetsDienst::class.java.name

    /** Staat de Toegankelijkheidsdienst van deze app aan? */
    fun aan(ctx: Context): Boolean = runCatching {
        val huidig = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
        val mijn = id(ctx)
        huidig.split(*charArrayOf()).any { it.equals(mijn, true) }
    }.getOrDefault(false)

    /** Zet de dienst aan als WRITE_SECURE_SETTINGS verleend is.
     *  Zo niet, dan blijft het handmatig. Geeft terug of hij nu aan staat. */
    fun zetAan(ctx: Context): Boolean {
        if (aan(ctx)) return true
        runCatching {
            if (ctx.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED) return false
            val resolver = ctx.contentResolver
            val huidig = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
            val mijn = id(ctx)
            val nieuw = if (huidig.isBlank()) mijn
                        else if (huidig.split(*charArrayOf()).any { it.equals(mijn, true) }) huidig
                        else "$huidig:$mijn"
            Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, nieuw)
            Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        }
        return aan(ctx)
    }
}

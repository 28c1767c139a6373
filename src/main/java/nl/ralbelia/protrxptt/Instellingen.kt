/*
 * Keeps login data and app settings in one SharedPreferences store shared by the whole process.
 * Every property reads and writes straight through to that store, and writes use apply(), so they
 * are asynchronous. The first construction picks the store: encrypted if it can be created,
 * otherwise the plain "protrxptt" file. In the encrypted case, older plain data is moved across
 * once. Later constructions return the cached store, so creating many Instellingen objects is
 * cheap.
 */
package nl.ralbelia.protrxptt

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID
import nl.ralbelia.protrxptt.knoppen.Knopfunctie

/** Versleutelde opslag voor inlog- en app-instellingen. */
class Instellingen(ctx: Context) {

    /**
     * Every instance holds the same cached store, so a write through one object is seen by all of
     * them.
     */
    private val prefs: SharedPreferences = maak(ctx)

    /**
     * Android treats putString with a null value as removing the key, so assigning null makes the
     * getter return null again.
     */
    var token: String?
        get() = prefs.getString("token", null)
        set(v) = prefs.edit().putString("token", v).apply()

    var portofoonId: String?
        get() = prefs.getString("portofoon_id", null)
        set(v) = prefs.edit().putString("portofoon_id", v).apply()

    var poortwachterUrl: String?
        get() = prefs.getString("poortwachter", null)
        set(v) = prefs.edit().putString("poortwachter", v).apply()

    /**
     * An unset name reads as "", never null.
     */
    var weergavenaam: String
        get() = prefs.getString("naam", "") ?: ""
        set(v) = prefs.edit().putString("naam", v).apply()

    var radioId: String
        get() = prefs.getString("radio_id", "") ?: ""
        set(v) = prefs.edit().putString("radio_id", v).apply()

    var sessie: String?
        get() = prefs.getString("sessie", null)
        set(v) = prefs.edit().putString("sessie", v).apply()

    /**
     * Vast apparaat-ID voor inschrijving en vingerafdruk: een eenmalig
     * gegenereerde UUID die daarna bewaard blijft.
     */
    val apparaatId: String
        get() {
            // On the first read a random UUID is generated and stored, and later reads return that
            // value. After wisAlles the key is gone, so the next read produces a new ID.
            val opgeslagen = prefs.getString("apparaat_id", null)
            if (opgeslagen != null) return opgeslagen
            val gevonden = UUID.randomUUID().toString()
            prefs.edit().putString("apparaat_id", gevonden).apply()
            return gevonden
        }

    // Laatst gebruikte kanaal.
    var laatsteKanaalId: Int
        get() = prefs.getInt("kanaal", 0)
        set(v) = prefs.edit().putInt("kanaal", v).apply()

    /**
     * Speech defaults to on.
     */
    var spraakAan: Boolean
        get() = prefs.getBoolean("spraak", true)
        set(v) = prefs.edit().putBoolean("spraak", v).apply()

    // Softwareversterking van het ontvangen audio (1..6).
    var volumeBoost: Int
        get() = prefs.getInt("boost", 1)
        set(v) = prefs.edit().putInt("boost", v.coerceIn(1, 6)).apply()

    // Verzend-versterking van de microfoon (1..6).
    var micBoost: Int
        get() = prefs.getInt("micboost", 1)
        set(v) = prefs.edit().putInt("micboost", v.coerceIn(1, 6)).apply()

    // Aparte versterking voor externe zenders (1..6, standaard 2).
    var volumeBoostExtern: Int
        get() = prefs.getInt("boost_ext", 2)
        set(v) = prefs.edit().putInt("boost_ext", v.coerceIn(1, 6)).apply()
    /**
     * The setter clamps input, so 9 is stored as 6 and 0 as 1. The getter returns the stored value
     * unchecked, defaulting to 2.
     */
    var micBoostExtern: Int
        get() = prefs.getInt("micboost_ext", 2)
        set(v) = prefs.edit().putInt("micboost_ext", v.coerceIn(1, 6)).apply()

    // GPS-melding interval (seconden).
    var gpsIntervalSec: Int
        get() = prefs.getInt("gps_interval", 30)
        set(v) = prefs.edit().putInt("gps_interval", v.coerceIn(5, 600)).apply()

    /**
     * Keeping the screen on defaults to off.
     */
    var schermAan: Boolean
        get() = prefs.getBoolean("scherm_aan", false)
        set(v) = prefs.edit().putBoolean("scherm_aan", v).apply()
    var tonenAan: Boolean
        get() = prefs.getBoolean("tonen_aan", true)
        set(v) = prefs.edit().putBoolean("tonen_aan", v).apply()

    // Toon-type per categorie (zenden / ontvangen, begin / eind).
    var toonZendStart: Int
        get() = prefs.getInt("toon_zend_start", 3)
        set(v) = prefs.edit().putInt("toon_zend_start", v).apply()
    var toonZendEind: Int
        get() = prefs.getInt("toon_zend_eind", 4)
        set(v) = prefs.edit().putInt("toon_zend_eind", v).apply()
    /**
     * Unlike the boost setters, the tone-type setters store any integer without a range check.
     */
    var toonOntvangStart: Int
        get() = prefs.getInt("toon_ontvang_start", 1)
        set(v) = prefs.edit().putInt("toon_ontvang_start", v).apply()
    var toonOntvangEind: Int
        get() = prefs.getInt("toon_ontvang_eind", 2)
        set(v) = prefs.edit().putInt("toon_ontvang_eind", v).apply()

    /**
     * Automatisch opstarten na een reboot. Zolang er niets is ingesteld geldt
     * de meegegeven standaardwaarde.
     */
    fun startBijBoot(standaardVoorPortofoon: Boolean): Boolean =
        prefs.getBoolean("boot_start", standaardVoorPortofoon)
    /**
     * Once this key is written, startBijBoot ignores its argument. The default applies only while
     * the key is absent.
     */
    fun zetStartBijBoot(v: Boolean) = prefs.edit().putBoolean("boot_start", v).apply()

    // Voorgrondwacht: standaard uit.
    var voorgrondwacht: Boolean
        get() = prefs.getBoolean("voorgrond", false)
        set(v) = prefs.edit().putBoolean("voorgrond", v).apply()

    // Hardware-knop-profiel, standaard "auto".
    var profielKeuze: String
        get() = prefs.getString("profiel_keuze", "auto") ?: "auto"
        set(v) = prefs.edit().putString("profiel_keuze", v).apply()

    // Of deze app als portofoon draait.
    var alsPortofoon: Boolean
        get() = prefs.getBoolean("als_portofoon", false)
        set(v) = prefs.edit().putBoolean("als_portofoon", v).apply()

    /**
     * Both the token and the gatekeeper URL must be set for the user to count as logged in.
     */
    fun ingelogd(): Boolean = token != null && poortwachterUrl != null

    /**
     * Clears every key, including apparaat_id, the button overrides and the channel limit.
     */
    fun wisAlles() {
        prefs.edit().clear().apply()
    }

    // ----- Hardware-knop-toewijzingen (Knopfunctie -> keycode) -----

    fun knopOverrides(): Map<Knopfunctie, Int> =
        Knopfunctie.values().mapNotNull { f ->
            prefs.getInt("knop_$f", -1).takeIf { it > 0 }?.let { f to it }
        }.toMap()

    /**
     * Keys take the form "knop_" plus the function's string form, and null removes the key.
     * knopOverrides skips values ≤ 0, so storing 0 behaves like unset.
     */
    fun zetKnop(f: Knopfunctie, code: Int?) {
        prefs.edit().apply { if (code == null) remove("knop_$f") else putInt("knop_$f", code) }.apply()
    }

    /**
     * A stored value ≤ 0, or no value (default -1), yields null. For example, 0 returns null.
     */
    fun kanaalgrensOverride(): Int? =
        prefs.getInt("kanaalgrens", -1).takeIf { it > 0 }

    /**
     * null removes the key, so the next override read returns null.
     */
    fun zetKanaalgrens(n: Int?) {
        prefs.edit().apply { if (n == null) remove("kanaalgrens") else putInt("kanaalgrens", n) }.apply()
    }

    companion object {
        // Eén gedeelde instantie voor alle Instellingen-objecten.
        @Volatile private var cache: SharedPreferences? = null

        private fun maak(ctx: Context): SharedPreferences {
            // The cache is checked first without the lock for speed, then re-checked inside
            // synchronized so only one thread builds the store.
            cache?.let { return it }
            synchronized(this) {
                cache?.let { return it }
                // The application context is used so the cached store never holds on to an
                // Activity.
                val app = ctx.applicationContext
                // Voorkeur: versleutelde opslag. Lukt dat niet, dan valt dit terug
                // op gewone (onversleutelde) opslag.
                val veilig: SharedPreferences? = try {
                    val masterKey = MasterKey.Builder(app)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                    // Creating the keystore-backed master key or opening the encrypted file can
                    // throw. Any Throwable leads to the plain fallback.
                    EncryptedSharedPreferences.create(
                        app, "protrxptt_veilig", masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
                } catch (_: Throwable) {
                    null
                }
                // getSharedPreferences returns the same cached instance for the same name. In the
                // fallback case sp is therefore identical to oud, and the identity check below
                // skips the migration.
                val sp: SharedPreferences = veilig ?: app.getSharedPreferences("protrxptt", Context.MODE_PRIVATE)
                // Migreer eventuele onversleutelde gegevens — alleen bij de veilige route.
                val oud = app.getSharedPreferences("protrxptt", Context.MODE_PRIVATE)
                // The copy runs only when the encrypted store is in use, the plain file has data,
                // and the encrypted store has no token yet, so an existing encrypted login is
                // never overwritten. Only String, Int, Boolean, Long and Float values are copied.
                if (sp !== oud && oud.all.isNotEmpty() && sp.getString("token", null) == null) {
                    sp.edit().also { e -> for ((k, v) in oud.all) when (v) {
                        is String -> e.putString(k, v); is Int -> e.putInt(k, v)
                        is Boolean -> e.putBoolean(k, v); is Long -> e.putLong(k, v)
                        is Float -> e.putFloat(k, v) } }.apply()
                    // Clearing the plain file afterwards means the migration runs at most once and
                    // no plain copy remains.
                    oud.edit().clear().apply()
                }
                // The cache is published only after setup and migration finish, so other threads
                // see only a complete store.
                cache = sp
                return sp
            }
        }
    }
}

/*
 * Turns a message key and optional arguments into a short phrase in the device's language, using
 * five fixed in-memory maps. t asks tabel for the map of the current default language on every
 * call. It looks the key up there, then in EN, then falls back to the key itself, and finally
 * fills the placeholders in order. Nothing is written after the object's property initializers
 * run, so calls need no set-up and no particular order.
 */
package nl.ralbelia.protrxptt.spraak

import java.util.Locale

/**
 * Kleine tabel met hardgecodeerde zinnen in meerdere talen.
 *
 * De taal volgt de standaard-locale; onbekende talen en ontbrekende sleutels vallen terug op Engels.
 */
object Teksten {
    /**
     * Never throws and never returns null. With a Dutch default locale, t("kanaal_bezet", "4")
     * yields "Kanaal 4, bezet", while t("onbekend") matches no table and comes back as "onbekend".
     * Arguments are positional, so callers pass them in the order the placeholders appear, and
     * that order is the same in every language table.
     */
    fun t(sleutel: String, vararg arg: String): String {
        // The table is chosen afresh on every call, so a change of the default locale shows up in
        // the next phrase without restarting anything.
        val tabel = tabel()
        // The lookup order matters. The localized table comes first. EN comes second, so a key
        // added only to EN still yields English text. The raw key comes last, so a mistyped key
        // shows up as itself instead of causing an exception.
        var resultaat = tabel[sleutel] ?: EN[sleutel] ?: sleutel
        // Elke %s wordt op volgorde vervangen door het volgende argument.
        // Kotlin's replaceFirst with a String argument matches literally, so an argument
        // containing regex or dollar characters is inserted unchanged. Surplus arguments find no
        // "%s" and are ignored, and too few arguments leave the remaining "%s" in the output. For
        // example, "Radio %s. I D %s" with "7" and "1234" becomes "Radio 7. I D 1234", and with
        // only "7" it becomes "Radio 7. I D %s".
        for (waarde in arg) resultaat = resultaat.replaceFirst("%s", waarde)
        // With no arguments the template is returned exactly as stored.
        return resultaat
    }

    /**
     * Only the language part of the locale counts, so nl_BE and nl_NL both get NL and de_AT gets
     * DE. Locale.language yields the lowercase two-letter codes compared below for these
     * languages.
     */
    private fun tabel(): Map<String, String> {
        return when (Locale.getDefault().language) {
            "nl" -> NL
            "de" -> DE
            "fr" -> FR
            "es" -> ES
            else -> EN
        }
    }

    /**
     * This table doubles as the fallback for every other table, so it should hold every key any
     * caller uses. mapOf keeps the last value when a key is repeated, so a duplicated entry
     * silently overrides the earlier one.
     */
    private val EN = mapOf(
        "verbinden" to "Connecting",
        "verbonden" to "Connected",
        "kanaal" to "Channel %s",
        "kanaal_bezet" to "Channel %s, busy",
        "verbroken" to "Connection lost",
        "hersteld" to "Connection restored",
        "geweigerd" to "Login refused",
        "ongeldige_gegevens" to "Login refused, invalid credentials",
        "systeem_vol" to "System full, retrying",
        "tonen_aan" to "Tones on",
        "tonen_uit" to "Tones off",
        "bericht_van" to "Message from %s",
        "bericht_foto" to "Photo from %s",
        "bericht_afzender" to "the control room",
        "prive_met" to "Private call with %s",
        "prive_einde" to "Private call ended",
        "groep" to "Moved to group %s",
        "niet_beschikbaar" to "Not available",
        "kanaal_niet" to "Channel not in use",
        "nood_start" to "Emergency call started",
        "nood_verbonden" to "Emergency call connected",
        "nood_einde" to "Emergency ended",
        "uitgelogd" to "Logged out",
        "uitgeschakeld" to "Powered off",
"update_bezig" to "An update was found. The app is updating now.",
        "niet_verbonden" to "Not connected",
        "netwerk_niet" to "Network not available",
        "netwerk_terug" to "Network available again",
        "beheer_stun" to "Transmit blocked",
        "beheer_stil" to "Sound muted",
        "beheer_blok" to "Device blocked",
        "beheer_stilgelegd" to "Device suspended. Please contact the company manager.",
        "beheer_herstel" to "Device released",
        "geen_plek" to "No free slot in the subscription",
        "storing" to "A fault occurred",
        "batterij_bijna_leeg" to "Battery almost empty",
        "batterij_opladen" to "Battery empty, charge now",
        "radio_naam" to "Radio %s. I D %s",
    )

    /**
     * Carries the same keys as EN with the same number of "%s" per key. A template with fewer
     * placeholders than EN would leave the extra caller arguments unused.
     */
    private val NL = mapOf(
        "verbinden" to "Aanmelden",
        "verbonden" to "Verbonden",
        "kanaal" to "Kanaal %s",
        "kanaal_bezet" to "Kanaal %s, bezet",
        "verbroken" to "Verbinding verbroken",
        "hersteld" to "Verbinding hersteld",
        "geweigerd" to "Aanmelding geweigerd",
        "ongeldige_gegevens" to "Aanmelding geweigerd, ongeldige gegevens",
        "systeem_vol" to "Systeem vol, opnieuw proberen",
        "tonen_aan" to "Tonen aan",
        "tonen_uit" to "Tonen uit",
        "bericht_van" to "Bericht van %s",
        "bericht_foto" to "Foto van %s",
        "bericht_afzender" to "de meldkamer",
        "prive_met" to "Privégesprek met %s",
        "prive_einde" to "Privégesprek beëindigd",
        "groep" to "Verplaatst naar groep %s",
        "niet_beschikbaar" to "Niet beschikbaar",
        "kanaal_niet" to "Kanaal niet in gebruik",
        "nood_start" to "Noodoproep gestart",
        "nood_verbonden" to "Noodoproep verbonden",
        "nood_einde" to "Noodoproep beëindigd",
        "uitgelogd" to "Uitgelogd",
        "uitgeschakeld" to "Uitgeschakeld",
"update_bezig" to "Er is een update gevonden. De app wordt nu bijgewerkt.",
        "niet_verbonden" to "Niet verbonden",
        "netwerk_niet" to "Netwerk niet beschikbaar",
        "netwerk_terug" to "Netwerk weer beschikbaar",
        "beheer_stun" to "Zenden geblokkeerd",
        "beheer_stil" to "Geluid uitgezet",
        "beheer_blok" to "Toestel geblokkeerd",
        "beheer_stilgelegd" to "Toestel stilgelegd. Neem contact op met de company manager.",
        "beheer_herstel" to "Toestel weer vrijgegeven",
        "geen_plek" to "Geen vrije plek in het abonnement",
        "storing" to "Er is een storing",
        "batterij_bijna_leeg" to "Batterij bijna leeg",
        "batterij_opladen" to "Batterij is leeg, nu opladen",
        "radio_naam" to "Portofoon %s. I D %s",
    )

    /**
     * Placeholders may sit anywhere in the sentence, as in "In Gruppe %s verschoben", because
     * replacement finds them by their position in the text rather than at the end.
     */
    private val DE = mapOf(
        "verbinden" to "Anmelden",
        "verbonden" to "Verbunden",
        "kanaal" to "Kanal %s",
        "kanaal_bezet" to "Kanal %s, besetzt",
        "verbroken" to "Verbindung verloren",
        "hersteld" to "Verbindung wiederhergestellt",
        "geweigerd" to "Anmeldung abgelehnt",
        "ongeldige_gegevens" to "Anmeldung abgelehnt, ungültige Zugangsdaten",
        "systeem_vol" to "System voll, erneuter Versuch",
        "tonen_aan" to "Töne ein",
        "tonen_uit" to "Töne aus",
        "bericht_van" to "Nachricht von %s",
        "bericht_foto" to "Foto von %s",
        "bericht_afzender" to "der Leitstelle",
        "prive_met" to "Einzelgespräch mit %s",
        "prive_einde" to "Einzelgespräch beendet",
        "groep" to "In Gruppe %s verschoben",
        "niet_beschikbaar" to "Nicht verfügbar",
        "kanaal_niet" to "Kanal nicht in Gebrauch",
        "nood_start" to "Notruf gestartet",
        "nood_verbonden" to "Notruf verbunden",
        "nood_einde" to "Notruf beendet",
        "uitgelogd" to "Abgemeldet",
        "uitgeschakeld" to "Ausgeschaltet",
"update_bezig" to "Ein Update wurde gefunden. Die App wird jetzt aktualisiert.",
        "niet_verbonden" to "Nicht verbunden",
        "netwerk_niet" to "Netzwerk nicht verfügbar",
        "netwerk_terug" to "Netzwerk wieder verfügbar",
        "beheer_stun" to "Senden gesperrt",
        "beheer_stil" to "Ton ausgeschaltet",
        "beheer_blok" to "Gerät gesperrt",
        "beheer_stilgelegd" to "Gerät stillgelegt. Bitte wenden Sie sich an den Company Manager.",
        "beheer_herstel" to "Gerät wieder freigegeben",
        "geen_plek" to "Kein freier Platz im Abonnement",
        "storing" to "Es liegt eine Störung vor",
        "batterij_bijna_leeg" to "Batterie fast leer",
        "batterij_opladen" to "Batterie leer, jetzt aufladen",
        "radio_naam" to "Funkgerät %s. I D %s",
    )

    /**
     * Keys with two placeholders, such as radio_naam, keep them in the same order as EN, because
     * the first argument always fills the first "%s" found.
     */
    private val FR = mapOf(
        "verbinden" to "Connexion en cours",
        "verbonden" to "Connecté",
        "kanaal" to "Canal %s",
        "kanaal_bezet" to "Canal %s, occupé",
        "verbroken" to "Connexion perdue",
        "hersteld" to "Connexion rétablie",
        "geweigerd" to "Connexion refusée",
        "ongeldige_gegevens" to "Connexion refusée, identifiants invalides",
        "systeem_vol" to "Système plein, nouvelle tentative",
        "tonen_aan" to "Sons activés",
        "tonen_uit" to "Sons désactivés",
        "bericht_van" to "Message de %s",
        "bericht_foto" to "Photo de %s",
        "bericht_afzender" to "le centre",
        "prive_met" to "Appel privé avec %s",
        "prive_einde" to "Appel privé terminé",
        "groep" to "Déplacé vers le groupe %s",
        "niet_beschikbaar" to "Non disponible",
        "kanaal_niet" to "Canal non utilisé",
        "nood_start" to "Appel d'urgence lancé",
        "nood_verbonden" to "Appel d'urgence connecté",
        "nood_einde" to "Appel d'urgence terminé",
        "uitgelogd" to "Déconnecté",
        "uitgeschakeld" to "Éteint",
"update_bezig" to "Une mise à jour a été trouvée. L’application va se mettre à jour.",
        "niet_verbonden" to "Non connecté",
        "netwerk_niet" to "Réseau indisponible",
        "netwerk_terug" to "Réseau de nouveau disponible",
        "beheer_stun" to "Émission bloquée",
        "beheer_stil" to "Son coupé",
        "beheer_blok" to "Appareil bloqué",
        "beheer_stilgelegd" to "Appareil suspendu. Contactez le Company Manager.",
        "beheer_herstel" to "Appareil de nouveau activé",
        "geen_plek" to "Aucune place libre dans l'abonnement",
        "storing" to "Une panne est survenue",
        "batterij_bijna_leeg" to "Batterie presque vide",
        "batterij_opladen" to "Batterie vide, rechargez maintenant",
        "radio_naam" to "Radio %s. I D %s",
    )

    /**
     * Picked only when the default language is "es". A key missing here would be served from EN,
     * giving English text in the middle of Spanish output rather than an error.
     */
    private val ES = mapOf(
        "verbinden" to "Conectando",
        "verbonden" to "Conectado",
        "kanaal" to "Canal %s",
        "kanaal_bezet" to "Canal %s, ocupado",
        "verbroken" to "Conexión perdida",
        "hersteld" to "Conexión restablecida",
        "geweigerd" to "Inicio de sesión rechazado",
        "ongeldige_gegevens" to "Inicio de sesión rechazado, datos no válidos",
        "systeem_vol" to "Sistema lleno, reintentando",
        "tonen_aan" to "Tonos activados",
        "tonen_uit" to "Tonos desactivados",
        "bericht_van" to "Mensaje de %s",
        "bericht_foto" to "Foto de %s",
        "bericht_afzender" to "la central",
        "prive_met" to "Llamada privada con %s",
        "prive_einde" to "Llamada privada finalizada",
        "groep" to "Movido al grupo %s",
        "niet_beschikbaar" to "No disponible",
        "kanaal_niet" to "Canal no en uso",
        "nood_start" to "Llamada de emergencia iniciada",
        "nood_verbonden" to "Llamada de emergencia conectada",
        "nood_einde" to "Llamada de emergencia finalizada",
        "uitgelogd" to "Sesión cerrada",
        "uitgeschakeld" to "Apagado",
"update_bezig" to "Se encontró una actualización. La aplicación se actualizará ahora.",
        "niet_verbonden" to "No conectado",
        "netwerk_niet" to "Red no disponible",
        "netwerk_terug" to "Red disponible de nuevo",
        "beheer_stun" to "Transmisión bloqueada",
        "beheer_stil" to "Sonido desactivado",
        "beheer_blok" to "Dispositivo bloqueado",
        "beheer_stilgelegd" to "Dispositivo suspendido. Contacte con el Company Manager.",
        "beheer_herstel" to "Dispositivo reactivado",
        "geen_plek" to "Sin plaza libre en la suscripción",
        "storing" to "Se ha producido una avería",
        "batterij_bijna_leeg" to "Batería casi vacía",
        "batterij_opladen" to "Batería vacía, cargue ahora",
        "radio_naam" to "Radio %s. I D %s",
    )
}

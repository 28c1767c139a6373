/*
 * Exercises login through the screen. The first test types into the labelled fields, taps Inloggen
 * and polls until the service flag in PortoDienst and the connection state in t follow. The second
 * test stores an account before launch, so the app must log in without any typing.
 */
package nl.ralbelia.protrxptt

import nl.ralbelia.protrxptt.dienst.PortoDienst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.device.MainLoop

/** Banen 1 en 2: inloggen met radio-ID en wachtwoord, en vanzelf inloggen met het bewaarde account. */
class InloggenTest : ToestelTest() {

    @Test fun inloggenToontWeigeringEnStartDeDienst() {
        toestel.launch()
        // A lambda, so each call looks the button up again and enabled reflects the current field
        // contents.
        val knop = { toestel.screen.find("Inloggen")!! }
        assertFalse("lege velden: knop uit", knop().enabled)
        toestel.screen.type("Radio-ID", "1001")
        toestel.screen.type("Wachtwoord", "fout")
        // Lets the typed text settle on the main loop before the tap.
        MainLoop.idle(50)
        toestel.screen.tap("Inloggen")
        wacht("weigering van de server getoond") { toestel.screen.find("Wrong radio ID or password") != null }
        // A rejected password must leave the service stopped.
        assertFalse(PortoDienst.draait)

        toestel.screen.type("Wachtwoord", "alfa1001")
        MainLoop.idle(50)
        toestel.screen.tap("Inloggen")
        wacht("dienst gestart en verbonden") { PortoDienst.draait && t.verbonden }
        assertEquals("Alfa 1", t.naam)
        assertEquals("NL-1001", Instellingen(toestel.app).radioId)
        // The account keeps the bare ID and password as typed, while Instellingen holds the radio
        // ID in its NL-1001 form.
        assertEquals("1001" to "alfa1001", Account.lees(toestel.app))
    }

    @Test fun logtVanzelfInMetHetBewaardeAccount() {
        Account.bewaar(toestel.app, "1002", "bravo1002")
        toestel.launch()
        wacht("vanzelf ingelogd en verbonden") { t.verbonden }
        assertEquals("Bravo 2", t.naam)
        assertTrue(Instellingen(toestel.app).ingelogd())
    }
}

/*
 * Builds three composable column contents that show diagnostics for the settings screen: the knob
 * sensor, the chosen audio sample rates and the connection state. Each lambda runs in a
 * ColumnScope and wraps its lines in a padded Column. The knob-sensor section keeps a remembered
 * snapshot that changes only when its Refresh button is pressed. The audio and connection sections
 * keep no state of their own and read the singleton properties each time they compose.
 */
package nl.ralbelia.protrxptt.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.ralbelia.protrxptt.audio.Afspelen
import nl.ralbelia.protrxptt.audio.Opname
import nl.ralbelia.protrxptt.knoppen.Knoppen
import nl.ralbelia.protrxptt.knoppen.Knopstandlezer
import nl.ralbelia.protrxptt.net.Netwerk
import nl.ralbelia.protrxptt.net.Verbinding

// Inhoud van de diagnosegroepen (knop-sensor, audio, verbinding) in het instellingenscherm.
internal object `ComposableSingletons$InstellingenSchermKt` {

    /**
     * The placeholder and label texts are in Dutch, while the prefixes such as "current:" and
     * "record:" are in English.
     */
    internal val knopSensor: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.padding(8.dp)) {
            // Holds a pair: first is the nullable current reading and second is the list of
            // diagnostic lines. It is taken once on first composition and stays unchanged until
            // Refresh reassigns it, even if the sensor moves.
            val stand = remember { mutableStateOf(Knopstandlezer.lees() to Knopstandlezer.diagnose()) }
            Text("KNOB SENSOR (kanaal via sysfs):", color = TEKST_STIL, fontSize = 10.sp)
            // A null reading shows as a dash rather than the text "null".
            val huidig = stand.value.first?.toString() ?: "\u2014"
            // The path suffix is added only when a last path exists, and it is indented by two
            // spaces inside parentheses.
            val pad = Knopstandlezer.laatstePad?.let { "  ($it)" } ?: ""
            Text(
                "current: $huidig$pad",
                color = TEKST_GEDEMPT,
                fontSize = 10.5.sp,
                fontFamily = FontFamily.Monospace
            )
            // An empty diagnosis list gives a single not-found message instead of an empty block.
            if (stand.value.second.isEmpty()) {
                Text("geen kanaal-sensor gevonden", color = TEKST_GEDEMPT, fontSize = 10.sp)
            } else {
                for (regel in stand.value.second) {
                    Text(regel, color = TEKST_GEDEMPT, fontSize = 9.5.sp, fontFamily = FontFamily.Monospace)
                }
            }
            Spacer(Modifier.height(6.dp))
            // Writing a new pair to the state object makes Compose recompose this column with a
            // fresh reading and diagnosis, both read in the same step.
            Knopje("Refresh", false) {
                stand.value = Knopstandlezer.lees() to Knopstandlezer.diagnose()
            }
        }
    }

    internal val audio: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.padding(8.dp)) {
            Text("AUDIO (gekozen samplerate):", color = TEKST_STIL, fontSize = 10.sp)
            val opnameRate = Opname.laatsteRate
            // Any rate of zero or below counts as unused or failed. For example, 48000 becomes
            // "48000 Hz".
            val opname = if (opnameRate > 0) "$opnameRate Hz" else "-- (nog niet gebruikt of mislukt)"
            val bron = Opname.laatsteBron
            // The source label is shown only when it is non-empty.
            val bronTekst = if (bron.isNotEmpty()) "  ($bron)" else ""
            Text(
                "record:   $opname$bronTekst",
                color = TEKST_GEDEMPT,
                fontSize = 10.5.sp,
                fontFamily = FontFamily.Monospace
            )
            val afspeelRate = Afspelen.laatsteRate
            Text(
                "playback: " + (if (afspeelRate > 0) "$afspeelRate Hz" else "-- (nog niet gebruikt of mislukt)"),
                color = TEKST_GEDEMPT,
                fontSize = 10.5.sp,
                fontFamily = FontFamily.Monospace
            )
        }
    }

    internal val verbinding: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.padding(8.dp)) {
            Text("VERBINDING (diagnose):", color = TEKST_STIL, fontSize = 10.sp)
            Text(
                "UDP: " + Verbinding.udpDiag,
                color = TEKST_GEDEMPT,
                fontSize = 10.5.sp,
                fontFamily = FontFamily.Monospace
            )
            // ifEmpty puts the placeholder in place of an empty disconnect text, so the line never
            // ends bare.
            Text(
                "laatst weg: " + Verbinding.laatsteOntkoppel.ifEmpty { "-- (nog niet weggevallen)" },
                color = TEKST_GEDEMPT,
                fontSize = 10.5.sp,
                fontFamily = FontFamily.Monospace
            )
            Text(
                "netwerk nu: " + Netwerk.huidig,
                color = TEKST_GEDEMPT,
                fontSize = 10.5.sp,
                fontFamily = FontFamily.Monospace
            )
            Text("netwerkwissels:", color = TEKST_STIL, fontSize = 10.sp)
            Text(
                Netwerk.geschiedenis(),
                color = TEKST_GEDEMPT,
                fontSize = 10.5.sp,
                fontFamily = FontFamily.Monospace
            )
            Spacer(Modifier.height(6.dp))
            Text("LAATSTE TOETS (draai de knop / druk een knop):", color = TEKST_STIL, fontSize = 10.sp)
            // This reads the last key seen, so the user must turn the knob or press a key and the
            // section must recompose before the text changes.
            Text(
                Knoppen.laatsteToets.ifEmpty { "-- (nog geen toets gezien)" },
                color = TEKST_GEDEMPT,
                fontSize = 10.5.sp,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}

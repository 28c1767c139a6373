/*
 * Three composable column bodies are stored as lambdas, and each one renders a block of
 * diagnostics read from global singletons: the knob sensor, the audio sample rates, and the
 * connection, network and last-key details. Only the knob block keeps its values in Compose state
 * and has a Refresh button. The audio and connection blocks read plain fields each time they
 * compose, so they show new values only when the parent screen recomposes.
 */
package nl.ralbelia.protrxptt.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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

// Diagnostic group contents shown on the settings screen.
internal object ComposableSingletons {
  /**
   * Shows the current knob reading together with the diagnose lines, so a maintainer can see which
   * sysfs source was used.
   */
  internal val knopSensor: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(8.dp)) {
          // Pairing the reading with the diagnose lines in one remembered state means both are
          // read once on first composition and always refresh together, never one without the
          // other.
          val kanaal: MutableState<Pair<Int?, List<String>>> =
              remember { mutableStateOf(Knopstandlezer.lees() to Knopstandlezer.diagnose()) }
          Text(
              "KNOB SENSOR (kanaal via sysfs):",
              color = TEKST_STIL,
              fontSize = 10.sp,
          )
          // A null reading shows a dash, and laatstePad is added in parentheses only when it is
          // non-null; with both null the line reads "current: —".
          Text(
              text =
                  "current: ${kanaal.value.first ?: "—"}" +
                      (Knopstandlezer.laatstePad?.let { "  ($it)" } ?: ""),
              color = TEKST_GEDEMPT,
              fontFamily = FontFamily.Monospace,
              fontSize = 10.5.sp,
          )
          // An empty diagnose list shows a fallback message instead of nothing; otherwise each
          // entry gets its own smaller monospace line.
          if (kanaal.value.second.isEmpty()) {
            Text(
                "geen kanaal-sensor gevonden",
                color = TEKST_GEDEMPT,
                fontSize = 10.sp,
            )
          } else {
            kanaal.value.second.forEach { ln ->
              Text(
                  ln,
                  color = TEKST_GEDEMPT,
                  fontFamily = FontFamily.Monospace,
                  fontSize = 9.5.sp,
              )
            }
          }
          Spacer(Modifier.height(6.dp))
          Knopje(
              "Refresh",
              false,
          ) {
            // Assigning a new Pair replaces the state value, which recomposes this block with
            // fresh readings from both calls.
            kanaal.value = Knopstandlezer.lees() to Knopstandlezer.diagnose()
          }
        }
      }

  /**
   * The rates are read straight from Opname and Afspelen without state, so the text shows whatever
   * they held at the last recomposition.
   */
  internal val audio: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(8.dp)) {
          Text(
              "AUDIO (gekozen samplerate):",
              color = TEKST_STIL,
              fontSize = 10.sp,
          )
          val opnameRate = Opname.laatsteRate
          // Any rate of zero or below counts as not yet known; 48000 shows "48000 Hz", while 0
          // shows the placeholder text.
          val opname: String =
              if (opnameRate > 0) {
                "$opnameRate Hz"
              } else {
                "-- (nog niet gebruikt of mislukt)"
              }
          val bron = Opname.laatsteBron
          // The source is added in parentheses only when laatsteBron is non-empty.
          Text(
              text = "record:   $opname${if (bron.isNotEmpty()) "  ($bron)" else ""}",
              color = TEKST_GEDEMPT,
              fontFamily = FontFamily.Monospace,
              fontSize = 10.5.sp,
          )
          val afspeelRate = Afspelen.laatsteRate
          val afspelen: String =
              if (afspeelRate > 0) {
                "$afspeelRate Hz"
              } else {
                "-- (nog niet gebruikt of mislukt)"
              }
          Text(
              text = "playback: $afspelen",
              color = TEKST_GEDEMPT,
              fontFamily = FontFamily.Monospace,
              fontSize = 10.5.sp,
          )
        }
      }

  /**
   * Every value here is a plain read, taken again each time this block recomposes.
   */
  internal val verbinding: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(8.dp)) {
          Text(
              "VERBINDING (diagnose):",
              color = TEKST_STIL,
              fontSize = 10.sp,
          )
          Text(
              "UDP: ${Verbinding.udpDiag}",
              color = TEKST_GEDEMPT,
              fontFamily = FontFamily.Monospace,
              fontSize = 10.5.sp,
          )
          // ifEmpty swaps an empty laatsteOntkoppel for a placeholder, so the line is never left
          // blank.
          Text(
              text = "laatst weg: ${Verbinding.laatsteOntkoppel.ifEmpty { "-- (nog niet weggevallen)" }}",
              color = TEKST_GEDEMPT,
              fontFamily = FontFamily.Monospace,
              fontSize = 10.5.sp,
          )
          Text(
              "netwerk nu: ${Netwerk.huidig}",
              color = TEKST_GEDEMPT,
              fontFamily = FontFamily.Monospace,
              fontSize = 10.5.sp,
          )
          Text(
              "netwerkwissels:",
              color = TEKST_STIL,
              fontSize = 10.sp,
          )
          // geschiedenis() runs on every composition of this block.
          Text(
              Netwerk.geschiedenis(),
              color = TEKST_GEDEMPT,
              fontFamily = FontFamily.Monospace,
              fontSize = 10.5.sp,
          )
          Spacer(Modifier.height(6.dp))
          Text(
              "LAATSTE TOETS (draai de knop / druk een knop):",
              color = TEKST_STIL,
              fontSize = 10.sp,
          )
          // An empty laatsteToets shows a placeholder until a key event has been recorded.
          Text(
              Knoppen.laatsteToets.ifEmpty { "-- (nog geen toets gezien)" },
              color = TEKST_GEDEMPT,
              fontFamily = FontFamily.Monospace,
              fontSize = 10.5.sp,
          )
        }
      }
}

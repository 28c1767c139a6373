package nl.ralbelia.protrxptt.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.ralbelia.protrxptt.dienst.PortoDienst
import nl.ralbelia.protrxptt.dienst.Toestand

@Composable
private fun KanaalKiezer(toestand: Toestand, context: Context, onKozen: () -> Unit) {
    // The list scrolls because nothing limits how many channels it holds.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        toestand.kanalen.forEach { k ->
            // Switches the service to this channel, then closes the picker.
            val kies = remember(context, k, onKozen) {
                {
                    PortoDienst.start(context, "nl.ralbelia.protrxptt.KANAAL", k.id)
                    onKozen()
                }
            }
            // Clipping before clickable keeps the touch ripple inside the rounded corners, and
            // padding after clickable makes the padded area tappable too.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(9.dp))
                    .clickable(onClick = kies)
                    .padding(horizontal = 8.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(12.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(kanaalKleur(k.naam)),
                )
                Spacer(Modifier.width(11.dp))
                // weight(1f) gives the text column all the remaining width, so a long name is cut
                // with an ellipsis instead of pushing the arrow out of the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        k.naam,
                        color = Kleur.ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // %02d pads the id to two digits, so id 3 shows "Channel 03" and id 12
                    // "Channel 12"; the " · current" suffix appears only for the channel matching
                    // toestand.kanaalId.
                    Text(
                        "Channel %02d%s".format(k.id, if (k.id == toestand.kanaalId) " · current" else ""),
                        color = Kleur.faint,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                Text("›", color = Kleur.faint, fontSize = 15.sp)
            }
        }
    }
}

@Composable
private fun Kaart(toestand: Toestand) {
    // Clip and border use the same 14.dp shape, so the map is cut to the corners the border draws.
    Box(
        Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, Kleur.line, RoundedCornerShape(14.dp)),
    ) {
        OsmKaart(toestand, Modifier.fillMaxSize())
    }
}

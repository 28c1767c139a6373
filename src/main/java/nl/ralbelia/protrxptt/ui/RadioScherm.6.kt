package nl.ralbelia.protrxptt.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.ralbelia.protrxptt.dienst.Toestand

// A single channel strip: color bar, status LED, channel name and number, speaker line,
// status badge, level meter and user count.
@Composable
private fun KanaalBlok(toestand: Toestand, vul: Boolean = false) {
    val zendt = toestand.zendt
    val bezig = toestand.ontvangt || toestand.bezet
    // The LED uses the transmit color both while transmitting and while disconnected, so an
    // offline channel stands out the same way as an active send.
    val statusKleur = if (!toestand.verbonden || zendt) Kleur.tx else Kleur.idle
    // The LED only animates when connected and there is traffic in either direction.
    val actief = toestand.verbonden && (zendt || bezig)
    // A blank channel name falls back to a fixed key, so every unnamed channel gets the same bar
    // color.
    val kleur = kanaalKleur(toestand.kanaalNaam.ifBlank { "kanaal" })
    // Without a fill, IntrinsicSize.Min bounds the row to its content height, which lets the color
    // bar's fillMaxHeight match the content instead of stretching.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (vul) Modifier.fillMaxHeight() else Modifier.height(IntrinsicSize.Min))
            .clip(RoundedCornerShape(14.dp))
            .background(Kleur.inset)
            .border(1.dp, Kleur.line, RoundedCornerShape(14.dp))
    ) {
        Box(Modifier.width(7.dp).fillMaxHeight().background(kleur))
        Column(Modifier.weight(1f).padding(14.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Led(statusKleur, actief, 11.dp, Modifier.padding(top = 5.dp))
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        toestand.kanaalNaam,
                        color = Kleur.ink,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The ID is zero-padded to two digits, e.g. 7 shows as "Channel 07"; 123 stays
                    // "Channel 123".
                    Text(
                        String.format("Channel %02d", toestand.kanaalId),
                        color = Kleur.faint,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                    // While transmitting this shows the user's own name, otherwise the current
                    // speaker.
                    Text(
                        if (zendt) toestand.naam.ifBlank { "You" } else toestand.spreker.ifBlank { "No traffic" },
                        color = if (zendt || bezig) Kleur.dim else Kleur.faint,
                        fontSize = 12.5.sp,
                    )
                }
                Badge(zendt, bezig)
            }
            Row(
                Modifier.padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The unweighted status column is measured first; the meter and spacer split the
                // remaining width 72:28.
                Luidheid(
                    zendt || bezig,
                    if (zendt) Kleur.tx else Kleur.idle,
                    Modifier.weight(0.72f).height(26.dp),
                )
                Spacer(Modifier.weight(0.28f))
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        if (toestand.verbonden) "Connected" else "Offline",
                        color = Kleur.dim,
                        fontSize = 10.5.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                    Text(
                        "Channel Users: ${ledenMetZelf(toestand).size}",
                        color = Kleur.faint,
                        fontSize = 10.5.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
    }
}

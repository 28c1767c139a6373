package nl.ralbelia.protrxptt.ui

import android.content.Context
import android.os.BatteryManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.ralbelia.protrxptt.dienst.Toestand

// ---- symbolisch schaal-logo ----------------------------------------------

@Composable
fun Logo(grootte: Int) {
    Canvas(modifier = Modifier.size(grootte.dp)) {
        val w = size.width
        val h = size.height
        val schaal = 4.5f.dp.toPx()
        val r = CornerRadius(1.6f.dp.toPx())

        fun paneel(x: Float, y: Float, knob: Float, gevuld: Boolean) {
            val breedte = w * 0.31f
            val hoogte = h * 0.74f
            if (gevuld) {
                drawRoundRect(
                    color = Kleur.tx.copy(alpha = 0.85f),
                    topLeft = Offset(x, y),
                    size = Size(breedte, hoogte),
                    cornerRadius = r,
                )
            } else {
                // The outline panel is two nested fills. The inner background must be drawn second
                // so that only a ring of width schaal stays visible.
                drawRoundRect(
                    color = Kleur.tekst,
                    topLeft = Offset(x + schaal, y + schaal),
                    size = Size(breedte - 2 * schaal, hoogte - 2 * schaal),
                    cornerRadius = r,
                )
                drawRoundRect(
                    color = Kleur.bgPaneel,
                    topLeft = Offset(x + 2 * schaal, y + 2 * schaal),
                    size = Size(breedte - 4 * schaal, hoogte - 4 * schaal),
                    cornerRadius = r,
                )
            }
            // knob 0..1 maps the bar's centre to 14%–84% of the panel height, e.g. 0.38 gives
            // 0.406.
            val mid = y + hoogte * (0.14f + knob * 0.7f)
            drawRoundRect(
                color = if (gevuld) Kleur.bgBasis.copy(alpha = 0.9f) else Kleur.tekst,
                topLeft = Offset(x - 2f, mid - hoogte * 0.06f),
                size = Size(breedte + 4f, hoogte * 0.12f),
                cornerRadius = CornerRadius(1.dp.toPx()),
            )
        }

        // Panels are 0.31w wide, so they span 0.205–0.515w and 0.665–0.975w.
        paneel(w * 0.205f, h * 0.13f, 0.38f, true)
        paneel(w * 0.665f, h * 0.13f, 0.64f, false)
    }
}

// ---- statusbalk ----------------------------------------------------------

@Composable
private fun Statusbalk(t: Toestand) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Logo(22)
        // The weighted spacer pushes the indicators to the right edge.
        Spacer(Modifier.weight(1f))
        Row(verticalAlignment = Alignment.CenterVertically) {
            SignaalGroep("SRV", serverBalkjes(t))
            Spacer(Modifier.width(9.dp))
            SignaalGroep("SIM", t.simBalkjes)
            Spacer(Modifier.width(10.dp))
            Batterij()
            if (t.videoActief) {
                Spacer(Modifier.width(10.dp))
                Led(Kleur.tx, true, 8.dp)
                Spacer(Modifier.width(4.dp))
                Text(
                    text = "LIVE",
                    color = Kleur.tx,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                )
            }
        }
    }
}

// Aantal signaalbalkjes voor de server op basis van verbinding en latency.
private fun serverBalkjes(t: Toestand): Int {
    // Connected but with a negative latency gives 2 bars, the same as 121–250 ms; not connected
    // always gives 0.
    if (!t.verbonden) return 0
    if (t.latencyMs < 0) return 2
    if (t.latencyMs <= 60) return 4
    if (t.latencyMs <= 120) return 3
    if (t.latencyMs <= 250) return 2
    return 1
}

// ---- batterij-icoon ------------------------------------------------------

@Composable
private fun Batterij() {
    val context = LocalContext.current
    // Read once and remembered without a key, so the level is not refreshed while this composable
    // stays in the composition.
    val niveauPct = remember {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }
    val vulKleur = Kleur.batterij
    Canvas(modifier = Modifier.size(width = 22.dp, height = 10.dp)) {
        val w = size.width
        val h = size.height
        val eindheidBreed = w * 0.07f
        // The body leaves room for the tip plus 1px; the tip starts at the body's right edge.
        val lijfBreed = w - eindheidBreed - 1f
        val lijf = CornerRadius(1.6f.dp.toPx())

        // rand + kapje
        drawRoundRect(
            color = Kleur.dim,
            topLeft = Offset(0f, 0f),
            size = Size(lijfBreed, h),
            cornerRadius = lijf,
            style = Stroke(width = 1.4f.dp.toPx()),
        )
        drawRoundRect(
            color = Kleur.dim,
            topLeft = Offset(lijfBreed, h * 0.28f),
            size = Size(eindheidBreed + 1.2f, h * 0.44f),
            cornerRadius = CornerRadius(1f, 1f),
        )
        // vulling
        if (niveauPct > 0) {
            val pad = 2.dp.toPx()
            val maxBreed = lijfBreed - pad * 2
            // Clamped to 0–100, e.g. 50 fills half of maxBreed.
            val breed = maxBreed * (niveauPct.coerceIn(0, 100) / 100f)
            drawRoundRect(
                color = vulKleur,
                topLeft = Offset(pad, pad),
                size = Size(breed, h - pad * 2),
                cornerRadius = CornerRadius(1f, 1f),
            )
        }
    }
}

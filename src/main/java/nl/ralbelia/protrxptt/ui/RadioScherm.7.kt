package nl.ralbelia.protrxptt.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// The small status badge, an animated LED indicator and a
// level-meter canvas that animates its bars.

@Composable
private fun Badge(zendt: Boolean, ontvangt: Boolean) {
    // Transmit takes precedence when both flags are set.
    val (tekst, bg, ink) = when {
        zendt -> Triple("TRANSMIT", Kleur.tx, Color.White)
        ontvangt -> Triple("RECEIVE", Kleur.idle, Color(0xFF08160C))
        else -> Triple("IDLE", Kleur.idleBadgeBg, Kleur.idleBadgeInk)
    }
    Box(
        modifier = Modifier
            .padding(top = 2.dp)
            .clip(RoundedCornerShape(50))
            .background(bg)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            tekst,
            color = ink,
            fontSize = 15.sp,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 0.6.sp
        )
    }
}

@Composable
private fun Led(kleur: Color, knippert: Boolean, grootte: Dp = 11.dp, modifier: Modifier = Modifier) {
    val alpha = if (knippert) {
        val t = rememberInfiniteTransition(label = "led")
        // Fades from 1 to 0.25 in 500ms and back, a one-second pulse.
        val a = t.animateFloat(
            1f, 0.25f,
            infiniteRepeatable(tween(500, easing = LinearEasing), RepeatMode.Reverse),
            label = "ledA"
        )
        a.value
    } else 1f
    Box(
        modifier
            .size(grootte)
            .alpha(alpha)
            .clip(CircleShape)
            .background(kleur)
    )
}

@Composable
private fun Luidheid(actief: Boolean, kleur: Color, modifier: Modifier) {
    val bins = 26
    val niveaus = remember { mutableStateListOf<Float>().apply { repeat(bins) { add(0.05f) } } }

    // Keyed on actief, so the loop restarts with the new mode whenever it changes. It is cancelled
    // when this composable leaves composition.
    LaunchedEffect(actief) {
        while (true) {
            // Active levels fall in 0.25..1.0; idle bars settle at a flat 0.05.
            val nieuw = if (actief) (0.25f + (Math.random().toFloat() * 0.75f)) else 0.05f
            // Dropping the oldest value and appending the newest keeps the list at 26 entries and
            // scrolls the bars leftward.
            niveaus.removeAt(0)
            niveaus.add(nieuw)
            delay(70)
        }
    }

    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val mid = h / 2f
        val stap = w / niveaus.size
        val streep = (stap * 0.7f).coerceAtLeast(2f)
        for (i in niveaus.indices) {
            val level = niveaus[i]
            // Height is capped at h−4 so bars keep a margin, and never drops below 2px. For
            // example, h=40 and level 1 give 36px.
            val lh = (level * (h - 4)).coerceAtLeast(2f)
            val frac = i.toFloat() / niveaus.size
            // Opacity ramps from 0.35 at the left to about 0.975 at the right (i=25: 0.35 + 25/26
            // × 0.65), so newer bars look brighter.
            val canvasA = 0.35f + frac * 0.65f
            drawRoundRect(
                color = kleur.copy(alpha = canvasA),
                topLeft = Offset(i * stap, mid - lh / 2f),
                size = Size(streep, lh),
                cornerRadius = CornerRadius(1.5f, 1.5f)
            )
        }
    }
}

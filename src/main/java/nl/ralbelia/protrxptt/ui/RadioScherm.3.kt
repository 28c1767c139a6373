package nl.ralbelia.protrxptt.ui

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.ralbelia.protrxptt.R

@Composable
private fun Reveal(index: Int, onthul: Int, inhoud: @Composable () -> Unit) {
    // Visible once onthul reaches this index, so raising onthul reveals items one by one.
    val zichtbaar = onthul >= index
    val doel = if (zichtbaar) 1f else 0f
    val alpha by animateFloatAsState(
        targetValue = doel,
        animationSpec = tween(300),
        label = "revealA"
    )
    // Slides up 10dp into place while fading in.
    val offsetY by animateDpAsState(
        targetValue = if (zichtbaar) 0.dp else 10.dp,
        animationSpec = tween(300),
        label = "revealY"
    )
    Box(
        modifier = Modifier
            .offset(y = offsetY)
            .alpha(alpha)
    ) {
        inhoud()
    }
}

@Composable
fun Logo(hoogteDp: Int = 22) {
    Image(
        painter = painterResource(R.drawable.logo_protrxptt),
        contentDescription = "proTRXptt",
        modifier = Modifier.height(hoogteDp.dp),
        contentScale = ContentScale.Fit
    )
}

@Composable
private fun Batterij() {
    val niveau = batterijNiveau()
    val kleur = when {
        // Must come first so unknown (-1) is not caught by the <= 15 critical branch.
        niveau < 0   -> Kleur.dim
        niveau <= 15 -> Kleur.tx       // kritiek
        niveau <= 30 -> Color(0xFFFBC02D) // waarschuwing — amber
        else         -> Kleur.idle     // oké
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Batterij-icoon als eigen tekening, in de drempelkleur.
        Canvas(modifier = Modifier.size(width = 22.dp, height = 11.dp)) {
            val w = size.width; val h = size.height
            val capW = 2.5.dp.toPx()
            // Leaves room for the cap plus a 1dp gap.
            val bodyW = w - capW - 1.dp.toPx()
            val strokePx = 1.2.dp.toPx()

            // omlijsting
            drawRoundRect(
                color = kleur,
                topLeft = Offset(0f, 0f),
                size = Size(bodyW, h),
                cornerRadius = CornerRadius(2.dp.toPx()),
                style = Stroke(width = strokePx))
            // kopje (+)
            drawRect(color = kleur,
                topLeft = Offset(bodyW + strokePx, h * 0.3f),
                size = Size(capW, h * 0.4f))
            // gevuld niveau, binnen de rand
            if (niveau > 0) {
                val innerLeft = strokePx
                val innerRight = bodyW - strokePx
                // Clamped so a very narrow canvas never yields a negative width.
                val maxFill = (innerRight - innerLeft).coerceAtLeast(0f)
                // Proportional to the inner width, e.g. 50% fills half of it.
                val fillW = maxFill * (niveau / 100f)
                if (fillW > 0f) {
                    drawRect(color = kleur,
                        topLeft = Offset(innerLeft, strokePx),
                        size = Size(fillW, h - strokePx * 2))
                }
            }
        }
        Spacer(Modifier.width(4.dp))
        Text(
            if (niveau >= 0) "$niveau%" else "—",
            color = kleur, fontSize = 11.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}

@Composable
private fun batterijNiveau(): Int {
    val ctx = LocalContext.current
    // -1 means unknown. The icon is then drawn dim with no fill, and the text shows a dash.
    val rxb = remember { mutableStateOf(-1) }
    // The Unit key registers once while this composable stays in the composition, and unregisters
    // when it leaves.
    DisposableEffect(Unit) {
        val recv = object : android.content.BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                val lvl = i.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1)
                val max = i.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1)
                // Scaled to percent with integer division, e.g. level 45 on scale 50 gives 90.
                // Requiring max > 0 avoids dividing by zero.
                if (lvl >= 0 && max > 0) rxb.value = lvl * 100 / max
            }
        }
        // Eerste-keer-bepaling
        val initieel = runCatching {
            // ACTION_BATTERY_CHANGED is sticky, so registering returns the last broadcast and the
            // level shows at once. If registration throws, the result is null and the level stays
            // -1.
            ctx.registerReceiver(recv, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        if (initieel != null) {
            val lvl = initieel.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1)
            val max = initieel.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1)
            if (lvl >= 0 && max > 0) rxb.value = lvl * 100 / max
        }
        // unregisterReceiver throws if the receiver was never registered, which happens when
        // registration failed above.
        onDispose { runCatching { ctx.unregisterReceiver(recv) } }
    }
    return rxb.value
}

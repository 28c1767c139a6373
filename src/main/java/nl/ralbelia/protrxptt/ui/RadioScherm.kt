/*
 * Builds the radio screen in Compose. RadioScherm owns the tab, channel-picker, dialog,
 * splash-phase and reveal-step state and hands them as MutableState objects to
 * radioSchermBoxContent. That function stacks numbered panels 0 to 4, as two columns on TM9
 * devices and one column elsewhere, and wraps each panel in Reveal so it fades in when the reveal
 * step reaches its index. The top-level flag splashAf makes the logo splash and the staged reveal
 * play once per process. Panels only read Toestand; user actions write to the shared state objects
 * or go to PortoDienst.start (channel change, push-to-talk).
 */
package nl.ralbelia.protrxptt.ui

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp
import kotlinx.coroutines.delay
import nl.ralbelia.protrxptt.R
import nl.ralbelia.protrxptt.dienst.PortoDienst
import nl.ralbelia.protrxptt.dienst.Toestand
import nl.ralbelia.protrxptt.knoppen.Toesteltype
import nl.ralbelia.protrxptt.net.Lid

/**
 * Het radioscherm met tabs en een opstart-animatie die per proces maar één keer speelt.
 */
@Composable
fun RadioScherm(toestand: Toestand, uitgelogd: () -> Unit) {
    val context = LocalContext.current
    // Remembered once, so the phone/tablet decision is not re-evaluated while this screen stays in
    // composition.
    val tablet = remember { !Toesteltype.isTelefoon(context) }
    // Kept as a MutableState object rather than only delegated, so child panels (tab bar, settings
    // back action) can write the tab directly.
    val tabState = remember { mutableStateOf(Tab.KANALEN) }
    var tab by tabState
    // Zonder beschikbare kaart terugvallen op de kanalen-tab.
    if (tab == Tab.KAART && !toestand.kaartBeschikbaar) {
        // This writes state during composition, so Compose recomposes at once with KANALEN; the
        // tab bar also hides the map button when the map is unavailable.
        tab = Tab.KANALEN
    }
    // True while the content panel shows the channel picker instead of the member list; tapping
    // the channel strip toggles it, and choosing a channel or any tab clears it.
    val paneelOpen = remember { mutableStateOf(false) }
    val dialoogOpen = remember { mutableStateOf(false) }
    // Opstart-fase: 0 = logo, 1 = onthullen; stap -1..4 van de onthul-animatie.
    val faseState = remember { mutableStateOf(if (splashAf) 1 else 0) }
    var fase by faseState
    // Step -1 is below every panel index, including 0, so all panels start hidden.
    val onthulState = remember { mutableStateOf(if (splashAf) 5 else -1) }
    var onthul by onthulState

    // Runs once each time RadioScherm enters composition; on the first entry it sets phase 1 after
    // 2 s, unless the effect in radioSchermBoxContent has already done so after 600 ms.
    LaunchedEffect(Unit) {
        if (!splashAf) {
            delay(2000L)
            fase = 1
        }
    }
    // Keyed on fase, so it runs again when the phase switches from 0 to 1.
    LaunchedEffect(fase) {
        // When the animation has already played, onthul starts at 5, so this guard stops the reveal
        // from replaying on the first run.
        if (fase != 1 || onthul >= 5) return@LaunchedEffect
        // Steps 0 to 4 are 140 ms apart, so panel 4 starts fading in about 560 ms after phase 1;
        // the loop leaves onthul at 4, which still shows every panel.
        for (i in 0 until 5) {
            onthul = i
            delay(140L)
        }
        // Only reached when the loop is not cancelled by leaving composition; later entries then
        // start at phase 1, step 5.
        splashAf = true
    }

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(Kleur.bg),
    ) {
        // The scope is passed on so the child can read maxWidth and maxHeight for the space
        // thresholds and the splash logo target.
        radioSchermBoxContent(tablet, tabState, onthulState, toestand, paneelOpen, dialoogOpen, context, uitgelogd, faseState, this)
    }
}

enum class Tab { KANALEN, KAART, INSTELLINGEN }

/** Vaste kleur per kanaalnaam uit het palet van [Kleur]. */
fun kanaalKleur(naam: String): Color {
    val palet = listOf(Kleur.blue, Kleur.idle, Kleur.tx, Kleur.dim, Kleur.idleBadgeInk, Kleur.faint)
    // floorMod keeps the index in 0..5 even for negative hash codes, for example -7 gives 5
    // (Kleur.faint). String.hashCode depends only on the characters, so a name always gets the
    // same color.
    return palet[Math.floorMod(naam.hashCode(), palet.size)]
}

// Onthoudt dat de opstart-animatie al gespeeld heeft.
private var splashAf = false

/**
 * Lays out panels 0 to 4 from the shared state and draws the splash overlay on top while it is
 * needed. The fixed panel heights used here must match the heights set in statusPaneel,
 * kanaalPaneel, menuPaneel and pttPaneel.
 */
@Composable
private fun radioSchermBoxContent(
    tablet: Boolean,
    tabState: MutableState<Tab>,
    onthulState: MutableState<Int>,
    toestand: Toestand,
    paneelOpen: MutableState<Boolean>,
    dialoogOpen: MutableState<Boolean>,
    context: Context,
    uitgelogd: () -> Unit,
    faseState: MutableState<Int>,
    boxScope: BoxWithConstraintsScope
) {
    val maxW = boxScope.maxWidth; val maxH = boxScope.maxHeight
    // Read once per composition lifetime, like the tablet flag.
    val isTm9 = remember { Toesteltype.isTM9 }

    // Only phones outside Settings keep the PTT panel.
    val bannerBlijft = !tablet && tabState.value != Tab.INSTELLINGEN
    // Extra hoogte voor paneel 4, dat alleen buiten Instellingen wordt getoond.
    val pttHoogte = if (bannerBlijft) 84.dp else 0.dp

    // Vaste hoogte van de panelen; de rest blijft over voor de inhoud.
    val vasteHoogte = 64.dp + 152.dp + 78.dp + pttHoogte + 40.dp
    // Example: a phone on the Channels tab with 640dp of height has fixed 64+152+78+84+40 = 418dp,
    // which leaves 222dp, so both thresholds below are met. In Settings the PTT term drops out and
    // fixed height is 334dp.
    val overigeRuimte = boxScope.maxHeight - vasteHoogte
    // With less than 140dp left, the channel strip moves into the content area. With less than
    // 210dp, the map tab hides the strip.
    val grofInhoud = overigeRuimte >= 140.dp
    val luxInhoud = overigeRuimte >= 210.dp

    // TM9: twee kolommen naast elkaar.
    if (isTm9) {
        // The TM9 branch ignores the space thresholds: panel 1 shows on every tab except Settings,
        // and the content panel uses the overload that fixes grofInhoud at true.
        Row(
            Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Linkerkolom
            Column(
                Modifier.weight(0.5f).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Reveal(0, onthulState.value) { statusPaneel(toestand) }
                if (tabState.value != Tab.INSTELLINGEN) Reveal(1, onthulState.value) { kanaalPaneel(toestand, paneelOpen) }
                Spacer(Modifier.height(8.dp))
                // Here the tab bar sits in the left column under the channel strip, not below the
                // content as in the one-column layout.
                Reveal(3, onthulState.value) { menuPaneel(toestand, tabState, paneelOpen, dialoogOpen) }
                // pttHoogte is above zero only when bannerBlijft holds, so panel 4 follows the
                // same rule as the extra height.
                if (pttHoogte > 0.dp) { Spacer(Modifier.height(8.dp)); Reveal(4, onthulState.value) { pttPaneel(context, toestand) } }
                // Vult de resterende hoogte op.
                Spacer(Modifier.weight(1f))
            }

            Spacer(Modifier.width(10.dp))

            // Rechterkolom
            Column(
                Modifier.weight(0.5f).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Pushes the content panel 50dp down in the right column.
                Spacer(Modifier.height(50.dp))
                // Vult de resterende hoogte.
                Box(Modifier.weight(1f).fillMaxWidth().padding(bottom = 8.dp), contentAlignment = Alignment.TopStart) {
                    // With grofInhoud fixed at true, the Channels tab shows the picker or the
                    // member list here, never the full-height channel strip.
                    Reveal(2, onthulState.value) { inhoudPaneel(toestand, uitgelogd, tabState, paneelOpen) }
                }
            }
        }
    } else {
        // Overige toestellen: één kolom.
        Column(Modifier.fillMaxSize().padding(horizontal = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Reveal(0, onthulState.value) { statusPaneel(toestand) }
            // Paneel 1 niet in Instellingen, op Kaart pas vanaf 210dp,
            // en op Kanalen zonder paneelOpen pas vanaf 140dp.
            val kanaalPaneelTonen = tabState.value != Tab.INSTELLINGEN &&
                (tabState.value != Tab.KAART || luxInhoud) &&
                !(tabState.value == Tab.KANALEN && !paneelOpen.value && !grofInhoud)
            // Example: with 180dp left on Map, luxInhoud is false and the strip is hidden. With
            // 120dp left on Channels and the picker closed, it is hidden too, and the content
            // panel draws the strip itself. With the picker open, the strip stays above it.
            if (kanaalPaneelTonen) {
                Reveal(1, onthulState.value) { kanaalPaneel(toestand, paneelOpen) }
            }
            // weight(1f) gives the content panel whatever height the other panels leave.
            Box(Modifier.weight(1f).fillMaxWidth().padding(top = 10.dp, bottom = 10.dp), contentAlignment = Alignment.TopStart) {
                Reveal(2, onthulState.value) { inhoudPaneel(toestand, grofInhoud, uitgelogd, tabState, paneelOpen, dialoogOpen) }
            }
            Reveal(3, onthulState.value) { menuPaneel(toestand, tabState, paneelOpen, dialoogOpen) }
            // Without this panel, the 12dp spacer below is the only space under the tab bar.
            if (pttHoogte > 0.dp) Reveal(4, onthulState.value) { pttPaneel(context, toestand) }
            Spacer(Modifier.height(12.dp))
        }
    }

    // True only when this composable is created before the splash has played.
    var bekleed by remember { mutableStateOf(!splashAf) }
    // Keyed on the phase, so it runs on entry and again when the phase changes. Each run marks the
    // splash as played, removes the overlay 100 ms later, and sets phase 1 after another 500 ms.
    LaunchedEffect(faseState.value) { splashAf = true; delay(100); bekleed = false; delay(500); faseState.value = 1 }

    // Splash: het logo krimpt van 1.9× naar 1× en schuift naar linksboven;
    // de achtergrond vervaagt pas na 500 ms, in 400 ms.
    if (bekleed) {
        // t goes from 0 to 1 over 600 ms once the phase is 1; it drives the logo offset and scale
        // together.
        val t = animateFloatAsState(
            if (faseState.value == 1) 1f else 0f,
            tween(600), label = "splash"
        ).value
        // The overlay stays opaque while the phase is 0 and fades out only once the phase is 1.
        val overlayA = animateFloatAsState(
            if (faseState.value == 1) 0f else 1f,
            tween(durationMillis = 400, delayMillis = 500), label = "splashA"
        ).value
        Box(
            Modifier.fillMaxSize().alpha(overlayA).background(Kleur.bg),
            contentAlignment = Alignment.Center
        ) {
            // Verschuiving van het midden naar (74, 34); schaal van 1.9 naar 1.
            // At t = 1 with maxW 400dp, offsetX is 74 - 200 = -126dp.
            val offsetX = lerp(0.dp, 74.dp - maxW / 2, t)
            // At t = 1 with maxH 800dp, offsetY is 34 - 400 = -366dp.
            val offsetY = lerp(0.dp, 34.dp - maxH / 2, t)
            val schaal = lerp(1.9f, 1f, t)
            // A top-left transform origin makes scaling grow right and down from the offset point;
            // at 1.9 the 22dp logo is about 41.8dp tall.
            Box(Modifier.offset(offsetX, offsetY).graphicsLayer {
                scaleX = schaal; scaleY = schaal
                transformOrigin = TransformOrigin(0f, 0f)
            }) { Logo() }
        }
    }
}

@Composable
private fun Reveal(index: Int, onthul: Int, inhoud: @Composable () -> Unit) {
    // A panel shows once the step reaches its index. Example: at onthul 2, panels 0 to 2 are
    // visible, while 3 and 4 sit at alpha 0, shifted 10dp down.
    val zichtbaar = onthul >= index
    val doel = if (zichtbaar) 1f else 0f
    // animateFloatAsState starts at its first target, so panels that are visible on first
    // composition, such as at step 5, do not animate in.
    val alpha by animateFloatAsState(
        targetValue = doel,
        animationSpec = tween(300),
        label = "revealA"
    )
    val offsetY by animateDpAsState(
        targetValue = if (zichtbaar) 0.dp else 10.dp,
        animationSpec = tween(300),
        label = "revealY"
    )
    // Hidden panels keep their layout space, so the layout does not move when they appear.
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
    // Only the height is set; ContentScale.Fit keeps the drawable's aspect ratio for the width.
    Image(
        painter = painterResource(R.drawable.logo_protrxptt),
        contentDescription = "proTRXptt",
        modifier = Modifier.height(hoogteDp.dp),
        contentScale = ContentScale.Fit
    )
}

@Composable
private fun Batterij() {
    // -1 means no reading yet or a failed registration.
    val niveau = batterijNiveau()
    // Example: 15% shows in the transmit color, 16 to 30% in amber, 31% and above in the idle
    // color; -1 shows dim with a dash.
    val kleur = when {
        niveau < 0   -> Kleur.dim
        niveau <= 15 -> Kleur.tx       // kritiek
        niveau <= 30 -> Color(0xFFFBC02D) // waarschuwing — amber
        else         -> Kleur.idle     // oké
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Batterij-icoon als eigen tekening, in de drempelkleur.
        Canvas(modifier = Modifier.size(width = 22.dp, height = 11.dp)) {
            val w = size.width; val h = size.height
            // For the 22dp canvas, the body outline is 22 - 2.5 - 1 = 18.5dp wide, and the cap is
            // drawn just right of it.
            val capW = 2.5.dp.toPx()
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
                // The fill stays inside the stroke. Example: 18.5dp body with a 1.2dp stroke
                // leaves 16.1dp, so 50% fills about 8.05dp. At 0% only the outline is drawn.
                val innerLeft = strokePx
                val innerRight = bodyW - strokePx
                val maxFill = (innerRight - innerLeft).coerceAtLeast(0f)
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

/**
 * Returns the battery percentage as state that updates on each battery broadcast; each caller
 * registers its own receiver for as long as it stays in composition.
 */
@Composable
private fun batterijNiveau(): Int {
    val ctx = LocalContext.current
    val niveau = remember { mutableStateOf(-1) }
    // Keyed on Unit, so the receiver is registered once on entry and unregistered only when the
    // composable leaves.
    DisposableEffect(Unit) {
        val recv = object : android.content.BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                val lvl = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val max = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                // Integer division scales to a percentage, for example level 37 with scale 50
                // gives 74. Readings without a valid level or a positive scale are ignored.
                if (lvl >= 0 && max > 0) niveau.value = lvl * 100 / max
            }
        }
        // Eerste-keer-bepaling
        val initieel = runCatching {
            // Battery-changed is a sticky broadcast, so registering returns the last battery
            // intent at once; a failure is turned into null and the level stays -1.
            ctx.registerReceiver(recv, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        if (initieel != null) {
            val lvl = initieel.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val max = initieel.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            if (lvl >= 0 && max > 0) niveau.value = lvl * 100 / max
        }
        // Errors on unregistering are swallowed so disposal cannot throw.
        onDispose { runCatching { ctx.unregisterReceiver(recv) } }
    }
    return niveau.value
}

// ---- statusbalk ----------------------------------------------------------

@Composable
private fun Statusbalk(t: Toestand) {
    // Logo on the left; the weighted spacer pushes the signal, battery and live indicators to the
    // right edge.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Logo(22)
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
    // Example: connected with 90 ms latency gives 3 bars. An unknown latency (negative) gives 2
    // bars, and disconnected gives 0.
    if (!t.verbonden) return 0
    if (t.latencyMs < 0) return 2
    if (t.latencyMs <= 60) return 4
    if (t.latencyMs <= 120) return 3
    if (t.latencyMs <= 250) return 2
    return 1
}

// Draws a label followed by a row of signal bars; bars below the level are lit.
@Composable
private fun SignaalGroep(label: String, niveau: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Kleur.faint, fontSize = 8.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
            // Four bars of rising height. A level of 3 lights the first three; levels above 4
            // light all of them, and 0 or less lights none.
            listOf(5, 8, 10, 13).forEachIndexed { i, h ->
                Box(Modifier.width(3.dp).height(h.dp).clip(RoundedCornerShape(1.dp))
                    .background(if (i < niveau) Kleur.idle else Color(0xFF2C3E52)))
            }
        }
    }
}

// A single channel strip: color bar, status LED, channel name and number, speaker line,
// status badge, level meter and user count.
@Composable
private fun KanaalBlok(toestand: Toestand, vul: Boolean = false) {
    // The LED is red when offline or transmitting, and blinks only while connected with traffic in
    // either direction.
    val zendt = toestand.zendt
    val bezig = toestand.ontvangt || toestand.bezet
    val statusKleur = if (!toestand.verbonden || zendt) Kleur.tx else Kleur.idle
    val actief = toestand.verbonden && (zendt || bezig)
    // A blank channel name is hashed as a fixed word, so the color bar still gets a stable color.
    val kleur = kanaalKleur(toestand.kanaalNaam.ifBlank { "kanaal" })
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
                    Text(
                        String.format("Channel %02d", toestand.kanaalId),
                        color = Kleur.faint,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                    )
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
                // The meter takes 72% of the row and the spacer 28%, so the status text column
                // sits at the right.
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

// The small status badge, an animated LED indicator and a
// level-meter canvas that animates its bars.

@Composable
private fun Badge(zendt: Boolean, ontvangt: Boolean) {
    // The second parameter receives bezig from KanaalBlok, so a busy channel also shows RECEIVE;
    // transmitting wins over receiving.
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
    // The transition exists only while blinking; alpha runs 1 to 0.25 and back, 500 ms each way.
    val alpha = if (knippert) {
        val t = rememberInfiniteTransition(label = "led")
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
    // Holds the last 26 bar heights, oldest first, all starting at the idle height.
    val niveaus = remember { mutableStateListOf<Float>().apply { repeat(bins) { add(0.05f) } } }

    // Restarts when actief changes and runs until then or until the composable leaves. Every 70 ms
    // it drops the oldest value and appends a new one (0.25 to 1.0 when active, 0.05 when idle),
    // so a full scroll takes 1.82 s.
    LaunchedEffect(actief) {
        while (true) {
            val nieuw = if (actief) (0.25f + (Math.random().toFloat() * 0.75f)) else 0.05f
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
        // Each bar uses 70% of its slot, and at least 2px.
        val streep = (stap * 0.7f).coerceAtLeast(2f)
        for (i in niveaus.indices) {
            val level = niveaus[i]
            // Example: on a 78px-tall canvas, level 0.5 gives 37px and idle 0.05 gives 3.7px, both
            // centered on the middle line.
            val lh = (level * (h - 4)).coerceAtLeast(2f)
            val frac = i.toFloat() / niveaus.size
            // Older bars are fainter: bar 0 has alpha 0.35, and bar 25 about 0.975.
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

/**
 * Een onzichtbare tik-laag om de hele inhoud: elke tik roept [onTik] aan.
 */
@Composable
private fun TikWissel(onTik: () -> Unit, inhoud: @Composable () -> Unit) {
    // The tap detector covers the full size given to the box, so a tap anywhere on the wrapped
    // content counts.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                detectTapGestures(onTap = { onTik() })
            },
        contentAlignment = Alignment.TopStart,
    ) {
        inhoud()
    }
}

/** Ledenlijst, met het eigen toestel erbij als dat verbonden is maar nog ontbreekt. */
private fun ledenMetZelf(t: Toestand): List<Lid> {
    // When offline, the list is returned as it is and the own device is not added.
    if (!t.verbonden) return t.leden
    // A blank own radio ID never counts as present, so in that case the own entry is always
    // appended.
    val bestaatAl = t.radioId.isNotBlank() && t.leden.any { it.radioId == t.radioId }
    if (bestaatAl) return t.leden
    val naam = if (t.naam.isBlank()) "You" else t.naam
    // Appended at the end with the fixed values shown and the current channel id; LedenLijst sorts
    // it in afterwards.
    return t.leden + Lid(0, "portofoon", naam, t.radioId, t.kanaalId, true)
}

/** Ledenlijst onder de kanaal-tegels: online eerst, offline eronder. */
@Composable
private fun LedenLijst(toestand: Toestand) {
    // Sorting uses lowercased names, so case does not affect order. The header count covers online
    // members only.
    val bron = ledenMetZelf(toestand)
    val online = bron.filter { it.online }.sortedBy { it.naam.lowercase() }
    val offline = bron.filter { !it.online }.sortedBy { it.naam.lowercase() }
    Blok(
        titel = "In this channel",
        aantal = online.size.toString(),
    ) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The speaker is matched by name, so every online member sharing that name is
            // highlighted. Offline members are never highlighted.
            online.forEach { lid -> LidRij(lid, spreker = lid.naam == toestand.spreker) }
            if (offline.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                offline.forEach { lid -> LidRij(lid, spreker = false) }
            }
        }
    }
}

/**
 * Lists every channel from Toestand in a scrolling column; tapping a row sends that channel's id
 * to the service and calls onKozen.
 */
@Composable
private fun KanaalKiezer(toestand: Toestand, context: Context, onKozen: () -> Unit) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        toestand.kanalen.forEach { k ->
            // Switches the service to this channel, then closes the picker.
            val kies = remember(context, k, onKozen) {
                {
                    PortoDienst.start(context, "nl.ralbelia.protrxptt.KANAAL", k.id)
                    onKozen()
                }
            }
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
                Column(Modifier.weight(1f)) {
                    Text(
                        k.naam,
                        color = Kleur.ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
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

/**
 * Clips the map to the same rounded, bordered frame as the other panels and lets it fill the
 * content area.
 */
@Composable
private fun Kaart(toestand: Toestand) {
    Box(
        Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, Kleur.line, RoundedCornerShape(14.dp)),
    ) {
        OsmKaart(toestand, Modifier.fillMaxSize())
    }
}

// Tab bar; the map button only shows when the map is available.
@Composable
private fun Menu(actief: Tab, kaart: Boolean, kies: (Tab) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // All buttons share equal weight, so without the map two buttons split the width.
        MenuKnop("Channels", Icons.AutoMirrored.Filled.List, actief == Tab.KANALEN, Modifier.weight(1f)) { kies(Tab.KANALEN) }
        if (kaart) MenuKnop("Map", Icons.Filled.Place, actief == Tab.KAART, Modifier.weight(1f)) { kies(Tab.KAART) }
        MenuKnop("Settings", Icons.Filled.Settings, actief == Tab.INSTELLINGEN, Modifier.weight(1f)) { kies(Tab.INSTELLINGEN) }
    }
}

/**
 * A tab button with icon and label; the active one gets a tinted background and a blue border and
 * icon.
 */
@Composable
private fun MenuKnop(label: String, icoon: ImageVector, aan: Boolean, modifier: Modifier, klik: () -> Unit) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (aan) Kleur.blue.copy(alpha = 0.14f) else Kleur.inset)
            .border(1.dp, if (aan) Kleur.blue else Kleur.line, RoundedCornerShape(14.dp))
            .clickable(onClick = klik)
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            icoon,
            contentDescription = label,
            tint = if (aan) Kleur.blue else Kleur.dim,
            modifier = Modifier.size(20.dp),
        )
        Text(label, color = if (aan) Kleur.ink else Kleur.dim, fontSize = 12.sp)
    }
}

/** Eén lid: online-lampje, naam en radio-ID; de spreker in de zendkleur. */
@Composable
private fun LidRij(lid: Lid, spreker: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The speaker's LED blinks in the transmit color; otherwise online members show the idle
        // color and offline members the faint color, without blinking.
        Led(if (spreker) Kleur.tx else if (lid.online) Kleur.idle else Kleur.faint, spreker, 9.dp)
        Spacer(Modifier.width(10.dp))
        Text(
            lid.naam,
            color = if (spreker) Kleur.tx else if (lid.online) Kleur.ink else Kleur.faint,
            fontSize = 13.sp,
            fontWeight = if (spreker) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Text(lid.radioId, color = Kleur.faint, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace)
    }
}

/** Paneel met een kop (titel + aantal) boven de inhoud. */
@Composable
internal fun Blok(titel: String, aantal: String, inhoud: @Composable () -> Unit) {
    // Same rounded, bordered inset style as the channel strip and the tab buttons.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Kleur.inset)
            .border(1.dp, Kleur.line, RoundedCornerShape(14.dp))
            .padding(12.dp)
    ) {
        // The title is measured first and keeps its width; the count gets what is left, at the end, and a long count
        // (a profile name) is cut with an ellipsis instead of squeezing the title.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title has no weight, so it is measured first.
            Text(titel.uppercase(), color = Kleur.faint, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                letterSpacing = 2.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Box(Modifier.weight(1f).padding(start = 8.dp), contentAlignment = Alignment.CenterEnd) {
                Text(aantal, color = Kleur.dim, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.height(8.dp))
        inhoud()
    }
}

/** Paneel 0: de statusbalk. */
@Composable
private fun statusPaneel(toestand: Toestand) {
    // 64dp must stay equal to the first term of vasteHoogte in radioSchermBoxContent.
    Box(Modifier.fillMaxWidth().height(64.dp), contentAlignment = Alignment.CenterStart) { Statusbalk(toestand) }
}

/** Paneel 1: de kanaalstrook; een tik opent of sluit de kanaalkiezer. */
@Composable
private fun kanaalPaneel(toestand: Toestand, paneelOpen: MutableState<Boolean>) {
    // 152dp must stay equal to the channel-strip term of vasteHoogte.
    Box(Modifier.fillMaxWidth().height(152.dp)) {
        // The tap toggles the picker shown in the content panel.
        TikWissel({ paneelOpen.value = !paneelOpen.value }) { KanaalBlok(toestand) }
    }
}

/** Paneel 2 in de tweekoloms-indeling: daar staat paneel 1 er altijd naast. */
@Composable
private fun inhoudPaneel(
    toestand: Toestand,
    uitgelogd: () -> Unit,
    tabState: MutableState<Tab>,
    paneelOpen: MutableState<Boolean>,
) = inhoudPaneel(toestand, true, uitgelogd, tabState, paneelOpen, null)

/** Paneel 2: de inhoud van de gekozen tab. */
@Composable
private fun inhoudPaneel(
    toestand: Toestand,
    grofInhoud: Boolean,
    uitgelogd: () -> Unit,
    tabState: MutableState<Tab>,
    paneelOpen: MutableState<Boolean>,
    dialoogOpen: MutableState<Boolean>?,
) {
    // Needed for the service call made when a channel is picked.
    val context = LocalContext.current
    when (tabState.value) {
        Tab.KANALEN -> when {
            // An open picker takes precedence over the other Channels content, and picking a
            // channel closes it.
            paneelOpen.value -> KanaalKiezer(toestand, context) { paneelOpen.value = false }
            // Zonder ruimte voor paneel 1 vult de kanaalstrook zelf de inhoud.
            !grofInhoud -> TikWissel({ paneelOpen.value = true }) { KanaalBlok(toestand, vul = true) }
            else -> LedenLijst(toestand)
        }
        Tab.KAART -> Kaart(toestand)
        // Back from settings returns to the Channels tab.
        Tab.INSTELLINGEN -> InstellingenScherm(
            toestand = toestand,
            onTerug = { tabState.value = Tab.KANALEN },
            onUitgelogd = uitgelogd,
        )
    }
}

/** Paneel 3: de tabbalk. */
@Composable
private fun menuPaneel(
    toestand: Toestand,
    tabState: MutableState<Tab>,
    paneelOpen: MutableState<Boolean>,
    dialoogOpen: MutableState<Boolean>,
) {
    // 78dp must stay equal to the tab-bar term of vasteHoogte.
    Box(Modifier.fillMaxWidth().height(78.dp), contentAlignment = Alignment.Center) {
        // Picking any tab also closes the channel picker, so Channels shows the member list or the
        // strip again.
        Menu(tabState.value, toestand.kaartBeschikbaar) { tabState.value = it; paneelOpen.value = false }
    }
}

/** Paneel 4 (alleen telefoon): de PTT-knop op het scherm; tijdens een noodoproep de noodbalk. */
@Composable
private fun pttPaneel(context: Context, toestand: Toestand) {
    // The emergency style applies during the countdown and while the emergency is active.
    val nood = toestand.noodAftellen > 0 || toestand.noodActief
    // 84dp must stay equal to pttHoogte in radioSchermBoxContent; the 6dp vertical padding sits
    // inside that height.
    Box(
        Modifier
            .fillMaxWidth()
            .height(84.dp)
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (nood) Kleur.noodBg else if (toestand.zendt) Kleur.tx else Kleur.blue)
            .pointerInput(Unit) {
                // Sends 1 on press, waits for release, then sends 0. tryAwaitRelease returns even
                // when the gesture is cancelled, so a cancelled press still sends the stop.
                detectTapGestures(onPress = {
                    // Ingedrukt houden = zenden, loslaten = stoppen.
                    PortoDienst.start(context, "nl.ralbelia.protrxptt.PTT", 1)
                    tryAwaitRelease()
                    PortoDienst.start(context, "nl.ralbelia.protrxptt.PTT", 0)
                })
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            when {
                // Priority: countdown, then active emergency, then transmitting, then idle.
                // Example: a countdown of 3 shows EMERGENCY IN 3.
                toestand.noodAftellen > 0 -> "EMERGENCY IN ${toestand.noodAftellen}"
                toestand.noodActief -> "EMERGENCY"
                toestand.zendt -> "TRANSMITTING"
                else -> "PTT"
            },
            color = if (nood) Kleur.tx else Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 2.sp,
        )
    }
}

package nl.ralbelia.protrxptt.ui

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.util.lerp
import kotlinx.coroutines.delay
import nl.ralbelia.protrxptt.dienst.Toestand
import nl.ralbelia.protrxptt.knoppen.Toesteltype

/**
 * Lives at file level, so it outlasts this composable; once true, every later composition in the
 * same process starts without the splash.
 */
private var splashAf = false

@Composable
private fun radioSchermBoxContent(
    hidden: Boolean,
    tabState: MutableState<Tab>,
    revealState: MutableState<Int>,
    toestand: Toestand,
    kanalenState: MutableState<Boolean>,
    stateDrie: MutableState<Boolean>,
    context: Context,
    onFinish: () -> Unit,
    splashStep: MutableState<Int>,
    boxScope: BoxWithConstraintsScope
) {
    val maxW = boxScope.maxWidth; val maxH = boxScope.maxHeight
    val isTm9 = remember { Toesteltype.isTM9() }

    // With the banner the fixed height is 64+152+78+84+40 = 418dp, without it 334dp.
    val bannerBlijft = !hidden && tabState.value != Tab.INSTELLINGEN
    // Extra hoogte voor paneel 4, dat alleen buiten Instellingen wordt getoond.
    val sideOffset = if (bannerBlijft) 84.dp else 0.dp

    // Vaste hoogte van de panelen; de rest blijft over voor de inhoud.
    val vasteHoogte = 64.dp + 152.dp + 78.dp + sideOffset + 40.dp
    // Can go negative on short screens. Then both thresholds below are false. For example, 600dp
    // with the banner leaves 182dp, so grofInhoud is true and luxInhoud is false.
    val overigeRuimte = boxScope.maxHeight - vasteHoogte
    val grofInhoud = overigeRuimte >= 140.dp
    val luxInhoud = overigeRuimte >= 210.dp

    // TM9: twee kolommen naast elkaar.
    if (isTm9) {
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
                Reveal(0, revealState.value) { schermPaneel(toestand) }
                // Unlike the single column, the TM9 layout hides panel 1 only on Instellingen and
                // ignores the space thresholds.
                if (tabState.value != Tab.INSTELLINGEN) Reveal(1, revealState.value) { definiëerkMeterZoneEnBatterij(toestand) }
                Spacer(Modifier.height(8.dp))
                Reveal(3, revealState.value) { inhoudStateDrieScan(toestand, tabState, kanalenState, stateDrie) }
                // sideOffset is above zero only when bannerBlijft holds, so panel 4 follows the
                // same rule as the extra height.
                if (sideOffset > 0.dp) { Spacer(Modifier.height(8.dp)); Reveal(4, revealState.value) { inhoudStateDrie(context, toestand) } }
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
                Spacer(Modifier.height(50.dp))
                // Vult de resterende hoogte.
                Box(Modifier.weight(1f).fillMaxWidth().padding(bottom = 8.dp), contentAlignment = Alignment.TopStart) {
                    Reveal(2, revealState.value) { definiëerkStateMdieGrofInhoudGespiegeldLuxInhoud(toestand, onFinish, tabState, kanalenState) }
                }
            }
        }
    } else {
        // Overige toestellen: één kolom.
        Column(Modifier.fillMaxSize().padding(horizontal = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Reveal(0, revealState.value) { schermPaneel(toestand) }
            // Paneel 1 niet in Instellingen, op Kaart pas vanaf 210dp,
            // en op Kanalen zonder kanalenState pas vanaf 140dp.
            val tonenMeterZeon = tabState.value != Tab.INSTELLINGEN &&
                (tabState.value != Tab.KAART || luxInhoud) &&
                !(tabState.value == Tab.KANALEN && !kanalenState.value && !grofInhoud)
            if (tonenMeterZeon) {
                Reveal(1, revealState.value) { definiëerkMeterZoneEnBatterij(toestand) }
            }
            Box(Modifier.weight(1f).fillMaxWidth().padding(top = 10.dp, bottom = 10.dp), contentAlignment = Alignment.TopStart) {
                Reveal(2, revealState.value) { definiëerkStateMdieGrofInhoudGespiegeldLuxInhoud(toestand, grofInhoud, onFinish, tabState, kanalenState, stateDrie) }
            }
            Reveal(3, revealState.value) { inhoudStateDrieScan(toestand, tabState, kanalenState, stateDrie) }
            if (sideOffset > 0.dp) Reveal(4, revealState.value) { inhoudStateDrie(context, toestand) }
            Spacer(Modifier.height(12.dp))
        }
    }

    // Only the first composition in the process starts covered.
    var bekleed by remember { mutableStateOf(!splashAf) }
    // splashAf is set before the first delay, so a later composition skips the splash even if this
    // effect is cancelled early.
    LaunchedEffect(splashStep.value) { splashAf = true; delay(100); bekleed = false; delay(500); splashStep.value = 1 }

    // Splash: het logo krimpt van 1.9× naar 1× en schuift naar linksboven;
    // de achtergrond vervaagt pas na 500 ms, in 400 ms.
    if (bekleed) {
        val t = animateFloatAsState(
            if (splashStep.value == 1) 1f else 0f,
            tween(600), label = "splash"
        ).value
        val overlayA = animateFloatAsState(
            if (splashStep.value == 1) 0f else 1f,
            tween(durationMillis = 400, delayMillis = 500), label = "splashA"
        ).value
        Box(
            Modifier.fillMaxSize().alpha(overlayA).background(Kleur.bg),
            contentAlignment = Alignment.Center
        ) {
            // Verschuiving van het midden naar (74, 34); schaal van 1.9 naar 1.
            val tPè = t
            // At t = 1 with maxW 400dp, offsetX is 74 - 200 = -126dp.
            val offsetX = lerp(0.dp, 74.dp - maxW / 2, tPè)
            val offsetY = lerp(0.dp, 34.dp - maxH / 2, tPè)
            // At t = 0.5 the scale is 1.45.
            val skaal = lerp(1.9f, 1f, tPè)
            // The top-left scaling origin makes the logo grow right and down from its offset
            // position instead of around its centre.
            Box(Modifier.offset(offsetX, offsetY).graphicsLayer {
                scaleX = skaal; scaleY = skaal
                transformOrigin = TransformOrigin(0f, 0f)
            }) { Logo() }
        }
    }
}

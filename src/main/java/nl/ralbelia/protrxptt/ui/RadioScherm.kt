package nl.ralbelia.protrxptt.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import nl.ralbelia.protrxptt.dienst.Toestand
import nl.ralbelia.protrxptt.knoppen.Toesteltype

/**
 * Het radioscherm met tabs en een opstart-animatie die per proces maar één keer speelt.
 */
@Composable
fun RadioScherm(toestand: Toestand, uitgelogd: () -> Unit) {
    val context = LocalContext.current
    val tablet = remember { !Toesteltype.isTelefoon(context) }
    var tab by remember { mutableStateOf(Tab.KANALEN) }
    // Zonder beschikbare kaart terugvallen op de kanalen-tab.
    if (tab == Tab.KAART && !toestand.kaartBeschikbaar) {
        tab = Tab.KANALEN
    }
    var paneelOpen by remember { mutableStateOf(false) }
    var dialoogOpen by remember { mutableStateOf(false) }
    // Opstart-fase: 0 = logo, 1 = onthullen; stap -1..4 van de onthul-animatie.
    var fase by remember { mutableStateOf(if (splashAf) 1 else 0) }
    // 5 is one past the last step the loop reaches, meaning fully revealed.
    var onthul by remember { mutableStateOf(if (splashAf) 5 else -1) }

    LaunchedEffect(Unit) {
        if (!splashAf) {
            delay(2000L)
            fase = 1
        }
    }
    LaunchedEffect(fase) {
        // When the animation has already played, fase starts at 1, so this guard stops the reveal
        // from replaying on the first run.
        if (fase != 1 || splashAf) return@LaunchedEffect
        for (i in 0 until 5) {
            onthul = i
            delay(140L)
        }
        // This is set only after all five steps (5 × 140 ms = 700 ms), so an interrupted reveal
        // plays again from the logo next time.
        splashAf = true
    }

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(Kleur.bg),
    ) {
    }
}

// Onthoudt dat de opstart-animatie al gespeeld heeft.
private var splashAf = false

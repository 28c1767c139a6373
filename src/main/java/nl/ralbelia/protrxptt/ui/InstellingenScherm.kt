package nl.ralbelia.protrxptt.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.ralbelia.protrxptt.Account
import nl.ralbelia.protrxptt.Instellingen
import nl.ralbelia.protrxptt.audio.Tonen
import nl.ralbelia.protrxptt.dienst.PortoDienst
import nl.ralbelia.protrxptt.dienst.Toestand
import nl.ralbelia.protrxptt.dienst.Waakhond
import nl.ralbelia.protrxptt.knoppen.Knopfunctie
import nl.ralbelia.protrxptt.knoppen.Knoppen
import nl.ralbelia.protrxptt.knoppen.Toesteltype

/** Kleur van een label en van een (gedempte) waarde in de instellingen en diagnose. */
val TEKST_STIL = Kleur.faint
val TEKST_GEDEMPT = Kleur.dim

/** Kleine knop; [aan] toont hem als gekozen. */
@Composable
fun Knopje(label: String, aan: Boolean, onClick: () -> Unit) {
    Text(
        label,
        color = if (aan) Kleur.ink else Kleur.dim,
        fontSize = 12.sp,
        modifier = Modifier
            .padding(2.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(if (aan) Kleur.blue.copy(alpha = 0.3f) else Kleur.panel)
            .border(1.dp, if (aan) Kleur.blue else Kleur.line, RoundedCornerShape(9.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

/** Instellingen: audio, toestel, knoppen, diagnose en uitloggen. */
@Composable
fun InstellingenScherm(toestand: Toestand, onTerug: () -> Unit, onUitgelogd: () -> Unit) {
    val ctx = LocalContext.current
    val ins = remember { Instellingen(ctx) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Knopje("‹ Back", false, onTerug)
            Spacer(Modifier.width(8.dp))
            Text("SETTINGS", color = Kleur.faint, fontSize = 11.sp, letterSpacing = 2.sp)
        }
        Spacer(Modifier.height(8.dp))
        Blok("Audio", "") {
            Column {
                Stapper("Receive boost", { ins.volumeBoost }, { ins.volumeBoost = it }, 1..6)
                Stapper("Receive boost (external)", { ins.volumeBoostExtern }, { ins.volumeBoostExtern = it }, 1..6)
                Stapper("Mic boost", { ins.micBoost }, { ins.micBoost = it }, 1..6)
                Stapper("Mic boost (external)", { ins.micBoostExtern }, { ins.micBoostExtern = it }, 1..6)
                Schakelaar("Tones", { ins.tonenAan }, { ins.tonenAan = it })
                ToonKeuze("Transmit start", { ins.toonZendStart }, { ins.toonZendStart = it })
                ToonKeuze("Transmit end", { ins.toonZendEind }, { ins.toonZendEind = it })
                ToonKeuze("Receive start", { ins.toonOntvangStart }, { ins.toonOntvangStart = it })
                ToonKeuze("Receive end", { ins.toonOntvangEind }, { ins.toonOntvangEind = it })
                Schakelaar("Speech", { ins.spraakAan }, { ins.spraakAan = it })
            }
        }
        Spacer(Modifier.height(10.dp))
        Blok("Device", "") {
            Column {
                Schakelaar("Keep screen on", { ins.schermAan }, { ins.schermAan = it })
                Schakelaar("Start after boot", { ins.startBijBoot(!Toesteltype.isTelefoon(ctx)) }, { ins.zetStartBijBoot(it) })
                Schakelaar("Kiosk (stay in front)", { ins.voorgrondwacht }, { ins.voorgrondwacht = it })
                Schakelaar("Run as radio", { ins.alsPortofoon }, { ins.alsPortofoon = it })
                Stapper("GPS interval (s)", { ins.gpsIntervalSec }, { ins.gpsIntervalSec = it }, 5..600, 5)
            }
        }
        Spacer(Modifier.height(10.dp))
        Blok("Buttons", toestand.profielNaam) { KnoppenInstellingen(ctx, ins) }
        Spacer(Modifier.height(10.dp))
        Blok("Diagnostics", "") {
            Column {
                ComposableSingletons.knopSensor(this)
                ComposableSingletons.audio(this)
                ComposableSingletons.verbinding(this)
                Text("LOG:", color = TEKST_STIL, fontSize = 10.sp, modifier = Modifier.padding(start = 8.dp))
                toestand.logregels.takeLast(20).reversed().forEach {
                    Text(it, color = TEKST_GEDEMPT, fontSize = 10.sp, fontFamily = FontFamily.Monospace,
                        modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "Log out",
            color = Color.White,
            fontSize = 14.sp,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Kleur.tx)
                .clickable { uitloggen(ctx, ins); onUitgelogd() }
                .padding(14.dp),
        )
        Spacer(Modifier.height(12.dp))
    }
}

/** Stopt de dienst en vergeet het account en de inloggegevens. */
private fun uitloggen(ctx: Context, ins: Instellingen) {
    ctx.stopService(Intent(ctx, PortoDienst::class.java))
    Waakhond.stop(ctx)
    Account.wis(ctx)
    ins.token = null
    ins.poortwachterUrl = null
    ins.sessie = null
    ins.portofoonId = null
    ins.weergavenaam = ""
    ins.radioId = ""
    ins.laatsteKanaalId = 0
}

/** Profielkeuze, leermodus, knoplog en kanaalgrens. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun KnoppenInstellingen(ctx: Context, ins: Instellingen) {
    var keuze by remember { mutableStateOf(ins.profielKeuze) }
    var leer by remember { mutableStateOf<Knopfunctie?>(null) }
    var gezien by remember { mutableStateOf("") }
    var overrides by remember { mutableStateOf(ins.knopOverrides()) }
    val ruw = remember { mutableStateListOf<String>() }
    // De knoplog loopt zolang dit scherm er is; KnoppenOpruimer haalt beide haken weer weg.
    DisposableEffect(Unit) {
        Knoppen.ruweKijker = { kc, scan, stand ->
            ruw.add(0, "kc=$kc sc=$scan $stand")
            if (ruw.size > 8) ruw.removeAt(ruw.size - 1)
        }
        KnoppenOpruimer()
    }
    Column {
        Regel("Profile") {
            listOf("auto", "generiek", "telefoon").forEach { k ->
                Knopje(k, keuze == k) {
                    ins.profielKeuze = k
                    keuze = k
                    Knoppen.init(ctx)
                    PortoDienst.huidig?.let { it.t = it.t.copy(profielNaam = Knoppen.profiel().naam) }
                }
            }
        }
        Text("Learn a button: pick a function, then press the key or send the broadcast.",
            color = TEKST_STIL, fontSize = 10.sp)
        // Zoveel functieknoppen per regel als er passen.
        FlowRow {
            Knopfunctie.values().forEach { f ->
                Knopje(f.name, leer == f) {
                    leer = f
                    gezien = ""
                    Knoppen.leerCallback = { _, code, naam ->
                        gezien = naam
                        if (code > 0) {
                            ins.zetKnop(f, code)
                            Knoppen.herlaadOverrides(ctx)
                            overrides = ins.knopOverrides()
                            leer = null
                            Knoppen.leerCallback = null
                        }
                    }
                }
            }
        }
        if (leer != null || gezien.isNotEmpty()) {
            Text(if (leer != null) "Waiting for ${leer?.name}… $gezien" else "Seen: $gezien",
                color = TEKST_GEDEMPT, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace)
        }
        overrides.forEach { (f, code) ->
            Regel("${f.name} = $code") {
                Knopje("Clear", false) {
                    ins.zetKnop(f, null)
                    Knoppen.herlaadOverrides(ctx)
                    overrides = ins.knopOverrides()
                }
            }
        }
        var grens by remember { mutableStateOf(ins.kanaalgrensOverride()) }
        val huidigeGrens = grens ?: Knoppen.maxKanalen(ctx)
        Gestapeld("Channel limit", if (grens == null) "$huidigeGrens (default)" else "$huidigeGrens") {
            Knopje("−", false) { ins.zetKanaalgrens((huidigeGrens - 1).coerceIn(1, 64)); grens = ins.kanaalgrensOverride() }
            Knopje("+", false) { ins.zetKanaalgrens((huidigeGrens + 1).coerceIn(1, 64)); grens = ins.kanaalgrensOverride() }
            Knopje("Default", grens == null) { ins.zetKanaalgrens(null); grens = null }
        }
        Knoppen.laatsteFout?.let { Text("Error: $it", color = Kleur.tx, fontSize = 10.sp) }
        Text("KEY LOG:", color = TEKST_STIL, fontSize = 10.sp)
        ruw.forEach { Text(it, color = TEKST_GEDEMPT, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace) }
    }
}

/** Label met de bediening rechts ernaast; past ze er niet naast, dan staat ze rechts eronder, zo nodig over meer regels. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Regel(label: String, bediening: @Composable () -> Unit) {
    // De Spacer vult de regel van het label op; de bediening komt erachter of, als ze niet past, op de volgende regel.
    FlowRow(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.End) {
        Text(label, color = Kleur.ink, fontSize = 13.sp, modifier = Modifier.align(Alignment.CenterVertically))
        Spacer(Modifier.weight(1f))
        FlowRow(horizontalArrangement = Arrangement.End) { bediening() }
    }
}

/** Label, waarde en knopjes elk op een eigen regel, de knopjes rechts, zodat ze niet verspringen als de waarde verandert. */
@Composable
private fun Gestapeld(label: String, waarde: String, knopjes: @Composable () -> Unit) {
    Text(label, color = Kleur.ink, fontSize = 13.sp, modifier = Modifier.padding(top = 3.dp))
    Waarde(waarde)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) { knopjes() }
}

/** Een waarde tussen knopjes; even hoog als een [Knopje], zodat ze ook in een FlowRow op één lijn staan. */
@Composable
private fun Waarde(tekst: String) {
    Text(tekst, color = TEKST_GEDEMPT, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 8.dp))
}

@Composable
private fun Stapper(label: String, lees: () -> Int, schrijf: (Int) -> Unit, bereik: IntRange, stap: Int = 1) {
    var waarde by remember { mutableStateOf(lees()) }
    Regel(label) {
        Knopje("−", false) { schrijf((waarde - stap).coerceIn(bereik)); waarde = lees() }
        Waarde("$waarde")
        Knopje("+", false) { schrijf((waarde + stap).coerceIn(bereik)); waarde = lees() }
    }
}

@Composable
private fun Schakelaar(label: String, lees: () -> Boolean, schrijf: (Boolean) -> Unit) {
    var aan by remember { mutableStateOf(lees()) }
    Regel(label) { Knopje(if (aan) "On" else "Off", aan) { schrijf(!aan); aan = lees() } }
}

/** Keuze uit [Tonen.NAMEN], met beluisteren; de toonnaam staat boven de knopjes. */
@Composable
private fun ToonKeuze(label: String, lees: () -> Int, schrijf: (Int) -> Unit) {
    var index by remember { mutableStateOf(lees()) }
    val n = Tonen.NAMEN.size
    Gestapeld(label, Tonen.NAMEN.getOrElse(index) { "?" }) {
        Knopje("‹", false) { schrijf(Math.floorMod(index - 1, n)); index = lees(); Tonen.voorbeeld(index) }
        Knopje("›", false) { schrijf(Math.floorMod(index + 1, n)); index = lees(); Tonen.voorbeeld(index) }
        Knopje("▶", false) { Tonen.voorbeeld(index) }
    }
}

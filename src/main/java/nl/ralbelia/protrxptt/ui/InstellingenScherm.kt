package nl.ralbelia.protrxptt.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import nl.ralbelia.protrxptt.dienst.Toestand

val TEKST_STIL = Color(0xFF55708E)
val TEKST_GEDEMPT = Color(0xFF8FA8C4)

@Composable
fun Knopje(label: String, aan: Boolean, onClick: () -> Unit) {}

@Composable
fun InstellingenScherm(toestand: Toestand, onTerug: () -> Unit, onUitgelogd: () -> Unit) {}

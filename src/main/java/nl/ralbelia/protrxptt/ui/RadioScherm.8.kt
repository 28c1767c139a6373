package nl.ralbelia.protrxptt.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import nl.ralbelia.protrxptt.dienst.Toestand
import nl.ralbelia.protrxptt.net.Lid

/**
 * Een onzichtbare tik-laag om de hele inhoud: elke tik roept [onTik] aan.
 */
@Composable
private fun TikWissel(onTik: () -> Unit, inhoud: @Composable () -> Unit) {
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
    if (!t.verbonden) return t.leden
    // A blank radioId never counts as a match, so with a blank id the own device is always
    // appended.
    val bestaatAl = t.radioId.isNotBlank() && t.leden.any { it.radioId == t.radioId }
    if (bestaatAl) return t.leden
    val naam = if (t.naam.isBlank()) "You" else t.naam
    return t.leden + Lid(0, "portofoon", naam, t.radioId, t.kanaalId, true)
}

/** Ledenlijst onder de kanaal-tegels: online eerst, offline eronder. */
@Composable
private fun LedenLijst(toestand: Toestand) {
    val bron = ledenMetZelf(toestand)
    // Sorting on the lowercased name keeps the order case-insensitive, so "anna" and "Bert" sort
    // alphabetically.
    val online = bron.filter { it.online }.sortedBy { it.naam.lowercase() }
    val offline = bron.filter { !it.online }.sortedBy { it.naam.lowercase() }
    // The count shows only online members; offline members are listed but not counted.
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
            // highlighted.
            online.forEach { lid -> LidRij(lid, spreker = lid.naam == toestand.spreker) }
            if (offline.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                // Offline members are never marked as the speaker, even when their name matches.
                offline.forEach { lid -> LidRij(lid, spreker = false) }
            }
        }
    }
}

package nl.ralbelia.protrxptt.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tab bar; the map button only shows when the map is available.
@Composable
private fun Menu(actief: Tab, kaart: Boolean, kies: (Tab) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Modifier.weight is only reachable inside RowScope, so the caller passes it in; each
        // button gets 1f, so two buttons take half the width each and three take a third.
        MenuKnop("Channels", Icons.AutoMirrored.Filled.List, actief == Tab.KANALEN, Modifier.weight(1f)) { kies(Tab.KANALEN) }
        if (kaart) MenuKnop("Map", Icons.Filled.Place, actief == Tab.KAART, Modifier.weight(1f)) { kies(Tab.KAART) }
        MenuKnop("Settings", Icons.Filled.Settings, actief == Tab.INSTELLINGEN, Modifier.weight(1f)) { kies(Tab.INSTELLINGEN) }
    }
}

/**
 * One tab button. When aan is true it shows a 14% blue fill with a blue border and icon; otherwise
 * it uses the inset fill and dim colours.
 */
@Composable
private fun MenuKnop(label: String, icoon: ImageVector, aan: Boolean, modifier: Modifier, klik: () -> Unit) {
    // clip comes before background and clickable so the fill and the press ripple follow the
    // rounded corners; padding comes last so the padded area is also part of the touch target.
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

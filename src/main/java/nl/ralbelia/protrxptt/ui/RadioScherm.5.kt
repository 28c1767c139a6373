package nl.ralbelia.protrxptt.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws a label followed by a row of signal bars; bars below the level are lit.
@Composable
private fun SignaalGroep(label: String, niveau: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Kleur.faint, fontSize = 8.sp)
        // Bottom alignment gives the bars of different heights a shared baseline.
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
            // Bar i is lit when i < niveau, so 0 or below lights none and 4 or more lights all;
            // niveau 2 lights the 5 and 8 dp bars.
            listOf(5, 8, 10, 13).forEachIndexed { i, h ->
                Box(Modifier.width(3.dp).height(h.dp).clip(RoundedCornerShape(1.dp))
                    .background(if (i < niveau) Kleur.idle else Color(0xFF2C3E52)))
            }
        }
    }
}

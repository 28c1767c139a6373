package nl.ralbelia.protrxptt.ui

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import nl.ralbelia.protrxptt.R
import nl.ralbelia.protrxptt.dienst.Toestand
import nl.ralbelia.protrxptt.net.Lid
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import java.io.File

/**
 * Leden-kaart op OpenStreetMap (osmdroid): eigen positie en de posities van de leden als markers.
 * Fouten bij het opzetten van de kaart of het bouwen van de overlays worden opgevangen, zodat het
 * scherm niet crasht.
 */
@Composable
fun OsmKaart(t: Toestand, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val view = remember {
        runCatching {
            Configuration.getInstance().apply {
                // OSM tile servers expect an identifying user agent.
                userAgentValue = context.packageName
                osmdroidBasePath = context.cacheDir
                osmdroidTileCache = File(context.cacheDir, "osmtiles")
            }
            MapView(context).apply {
                setTileSource(TileSourceFactory.MAPNIK)   // standaard OSM-tegel-laag, zonder key
                setMultiTouchControls(true)
                setBackgroundColor(android.graphics.Color.parseColor("#0B1420"))
                controller.setZoom(15.0)
            }
        }.getOrNull()
    }
    // [0]: of de kaart al op de lid-span (alle leden) is ingezoomd; [1]: of er al op het enige
    // punt is gecentreerd — gewone (niet state-gebonden) vlaggen.
    val fit = remember { booleanArrayOf(false, false) }

    // MapView losmaken wanneer de composable verdwijnt.
    DisposableEffect(Unit) { onDispose { runCatching { view?.onDetach() } } }

    AndroidView(
        factory = { view ?: MapView(context) },
        modifier = modifier.fillMaxSize(),
        update = { map ->
            runCatching {
                // Overlays are rebuilt from t on every update, so only the current state's markers
                // remain.
                map.overlays.clear()
                val punten = mutableListOf<GeoPoint>()
                parseLatLon(t.gps)?.let { (lat, lon) ->
                    punten += GeoPoint(lat, lon)
                    map.overlays.add(pin(map, lat, lon, t.naam.ifBlank { "You" }, if (t.zendt) "#E53935" else "#2E86E8", false))
                }
                for (lid in t.leden) {
                    // This is skipped only when our own radioId is set; otherwise every member
                    // with a blank id would be dropped.
                    if (t.radioId.isNotBlank() && lid.radioId == t.radioId) continue   // eigen marker al boven
                    val ll = posVanLid(lid) ?: continue
                    punten += GeoPoint(ll.first, ll.second)
                    val kl = lid.soort.lowercase()
                    val meldkamer = "dispatch" in kl || "meldkamer" in kl
                    val kleur = when {
                        // Branch order matters: the speaker stays red even when offline or a
                        // dispatcher. The match is by name, not radioId.
                        t.spreker.isNotBlank() && lid.naam == t.spreker -> "#E53935"   // TX — altijd prioriteit
                        !lid.online -> "#90A4AE"                                       // grijs — offline
                        meldkamer -> "#4FC3F7"                                         // blauw — meldkamer
                        else -> "#43A047"                                              // groen — online
                    }
                    map.overlays.add(pin(map, ll.first, ll.second, lid.naam, kleur, meldkamer))
                }
                // fit is a plain array, not state, so setting it causes no recomposition. Once
                // fit[0] is true, later updates never re-zoom or recenter; a single point is
                // centered only once, so the user can pan away from it.
                if (!fit[0] && punten.size >= 2) {         // inzoomen op span; daarna de gebruiker vrijlaten
                    fit[0] = true
                    // This is posted so the zoom runs after the current update, once the view has
                    // a size. The 1.5 scale pads the box beyond the outermost markers.
                    map.post { runCatching { map.zoomToBoundingBox(BoundingBox.fromGeoPoints(punten).increaseByScale(1.5f), true, 90) } }
                } else if (punten.size == 1 && !fit[0] && !fit[1]) {
                    fit[1] = true
                    map.controller.setCenter(punten[0])
                }
                map.invalidate()
            }   // fouten worden genegeerd, zodat het scherm niet crasht
        },
    )
}

/** Cirkel-marker in [hexKleur]; bij [dispatcher] met een wit meldkamer-pictogram in het midden. */
private fun pin(map: MapView, lat: Double, lon: Double, titel: String, hexKleur: String, dispatcher: Boolean): Marker {
    val m = Marker(map)
    m.position = GeoPoint(lat, lon)
    m.title = titel
    m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
    val bol = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(android.graphics.Color.parseColor(hexKleur))
        setStroke(4, android.graphics.Color.parseColor("#0B1420"))
        setSize(48, 48)                                    // dp ≈ px op standaard-dpi
    }
    m.icon = if (dispatcher) {
        // mutate() keeps the white tint off other users of the same resource.
        val pictogram = ContextCompat.getDrawable(map.context, R.drawable.ic_meldkamer)?.mutate()
        if (pictogram != null) {
            pictogram.setTint(android.graphics.Color.WHITE)
            LayerDrawable(arrayOf(bol, pictogram)).apply { setLayerInset(1, 13, 13, 13, 13) } // ~22px pictogram, gecentreerd
        } else bol
    } else bol
    return m
}

private fun parseLatLon(gps: String): Pair<Double, Double>? {
    // For "52.1, 4.3 (gps)" this gives (52.1, 4.3). Text after "(" and extra fields are ignored,
    // and a non-numeric field gives null.
    val p = gps.substringBefore("(").split(",")
    if (p.size < 2) return null
    val a = p[0].trim().toDoubleOrNull()
    val b = p[1].trim().toDoubleOrNull()
    return if (a != null && b != null) a to b else null
}

private fun posVanLid(lid: Lid): Pair<Double, Double>? =
    if (lid.lat != null && lid.lon != null) lid.lat to lid.lon else null

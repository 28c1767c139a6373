package nl.ralbelia.protrxptt

import android.content.Intent
import nl.ralbelia.protrxptt.dienst.PortoDienst
import nl.ralbelia.protrxptt.dienst.Toestand
import nl.ralbelia.protrxptt.dienst.Updater
import nl.ralbelia.protrxptt.knoppen.Knoppen
import nl.ralbelia.protrxptt.net.Netwerk
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import stubs.backend.RadioBackend
import stubs.device.Device
import stubs.device.DeviceAudioTrack
import stubs.device.DeviceBluetoothAdapter
import stubs.device.DeviceMediaSession
import stubs.device.MainLoop

/** De banen van de app op het stand-in-toestel, met de stand-in-backend: de app start zoals Android hem start. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w360dp-h780dp-xhdpi",
    shadows = [DeviceAudioTrack::class, DeviceBluetoothAdapter::class, DeviceMediaSession::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
abstract class ToestelTest {
    lateinit var toestel: Device
    val regels = java.util.concurrent.CopyOnWriteArrayList<String>()
    val server: RadioBackend get() = backend ?: error("de backend-stand-in draait niet in deze JVM (poort 443 bezet?)")
    val t: Toestand get() = Toestand.flow.value

    /** Een nieuw toestel, met de app-singletons zoals bij een nieuw proces. */
    @Before fun aan() {
        nieuwProces()
        toestel = Device(null) { regels.add(it) }
        toestel.powerOn()
    }

    @After fun uit() { runCatching { toestel.powerOff() } }

    /** Loopt in echte tijd tot [tot] waar is (of [ms] om is) en controleert dat. */
    fun wacht(wat: String, ms: Long = 15_000, tot: () -> Boolean) = assertTrue(wat, MainLoop.realTime(ms, tot))

    fun gezegd(deel: String) = regels.any { it.startsWith("speech: ") && it.contains(deel) }

    fun heeftGehoord(type: String, van: Int = 0) = server.heard.drop(van).any { it.type == type }

    /** Inloggen zoals een nieuwe gebruiker: app openen, velden invullen, op Inloggen tikken, verbonden afwachten. */
    fun inloggen(id: String = "1001", ww: String = "alfa1001") {
        toestel.launch()
        toestel.screen.type("Radio-ID", id)
        toestel.screen.type("Wachtwoord", ww)
        MainLoop.idle(50)
        toestel.screen.tap("Inloggen")
        wacht("verbonden als $id") { t.verbonden }
    }

    fun dienst(): PortoDienst = toestel.services.instance(PortoDienst::class.java) ?: error("PortoDienst draait niet")

    companion object {
        private val backend: RadioBackend? by lazy { RadioBackend(echo = false).start() }

        /** Zet de app-singletons terug zoals een nieuw proces ze heeft (één JVM draait alle tests). */
        fun nieuwProces() {
            fun zet(doel: Any, naam: String, waarde: Any?) {
                val veld = (doel as? Class<*> ?: doel.javaClass).getDeclaredField(naam).apply { isAccessible = true }
                veld.set(if (doel is Class<*>) null else doel, waarde)
            }
            zet(Instellingen::class.java, "cache", null)
            Toestand.flow.value = Toestand()
            zet(Updater, "gepland", false); zet(Updater, "bezig", false); zet(Updater, "laatsteControle", 0L)
            zet(Netwerk, "gestart", false)
            zet(Knoppen, "absoluutViaBroadcast", false)
            for (m in listOf("laatste", "ingedrukt", "gebaarStart", "gebaarCode"))
                (Knoppen.javaClass.getDeclaredField(m).apply { isAccessible = true }.get(Knoppen) as MutableMap<*, *>).clear()
            Knoppen.leerCallback = null; Knoppen.ruweKijker = null; Knoppen.luisteraar = null
            PortoDienst.laatsteInteractie = 0
            checkNotNull(backend)
        }
    }
}

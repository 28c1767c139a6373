package nl.ralbelia.protrxptt.ui

import android.Manifest
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.ralbelia.protrxptt.Account
import nl.ralbelia.protrxptt.Instellingen
import nl.ralbelia.protrxptt.dienst.Beheerder
import nl.ralbelia.protrxptt.dienst.PortoDienst
import nl.ralbelia.protrxptt.dienst.Toestand
import nl.ralbelia.protrxptt.knoppen.Knoppen
import nl.ralbelia.protrxptt.knoppen.Toegankelijkheid
import nl.ralbelia.protrxptt.net.Api

/** Hoofdscherm met login, radio en instellingen op een donker kleurenschema. */
class MainActivity : ComponentActivity() {

    /** Staat de activity op de voorgrond (tussen onResume en onPause)? */
    companion object {
        @Volatile var staatVoor: Boolean = false
    }

    // Permissies worden één voor één gevraagd: na elk antwoord volgt na een
    // pauze de volgende, tot de lijst leeg is.
    private val teVragen = ArrayDeque<String>()
    /**
     * Posts to the main looper, so volgendePermissie and launch always run on the main thread.
     */
    private val pauzeHandler = Handler(Looper.getMainLooper())

    /** Vraagt één permissie tegelijk. */
    private val enkelePermissie: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // Granted or denied makes no difference here. The request was already taken off the
            // queue, so an empty queue means this was the last answer.
            if (teVragen.isEmpty()) naSpeciaal()
            else pauzeHandler.postDelayed({ volgendePermissie() }, 5000)
        }

    enum class Scherm { LOGIN, RADIO, INSTELLINGEN }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Ook boven het vergrendelscherm tonen en het scherm aanzetten.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        }
        volledigScherm()
        // Scherm aan houden als dat in de instellingen is gekozen.
        if (Instellingen(this).schermAan) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Vergrendelscherm wegklikken.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(this, null)
        }
        vraagPermissies()

        // Terugknop zet de app op de achtergrond in plaats van hem te sluiten.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { moveTaskToBack(true) }
        })

        setContent {
            MaterialTheme(colorScheme = darkColorScheme(
                primary = Color(0xFF1E6FD9), surface = Kleur.panel,
                background = Kleur.bg, error = Kleur.tx,
            )) {
                // Toestand van de dienst volgen.
                val toestand by Toestand.flow.collectAsStateWithLifecycle()
                val instellingen = remember { Instellingen(this@MainActivity) }
                var scherm by remember {
                    // Decided once; after that the screen changes only through the callbacks
                    // below.
                    mutableStateOf(if (instellingen.ingelogd()) Scherm.RADIO else Scherm.LOGIN)
                }
                // Niet ingelogd: probeer met de opgeslagen accountgegevens automatisch in te
                // loggen en ga bij succes meteen naar de radio.
                LaunchedEffect(Unit) {
                    if (instellingen.ingelogd()) return@LaunchedEffect
                    val opg = Account.lees(this@MainActivity) ?: return@LaunchedEffect
                    // Login runs on IO. On failure nothing changes and the login screen stays.
                    withContext(Dispatchers.IO) { Api.login(opg.first, opg.second) }.onSuccess { s ->
                        instellingen.token = s.token
                        instellingen.poortwachterUrl = s.poortwachter
                        instellingen.weergavenaam = s.weergavenaam
                        instellingen.radioId = s.radioId
                        instellingen.portofoonId = opg.first
                        // The new login starts without a stored session and with channel 0.
                        instellingen.sessie = null
                        instellingen.laatsteKanaalId = 0
                        scherm = Scherm.RADIO
                        // Called after the settings are written, because it checks ingelogd()
                        // again.
                        startDienstAlsIngelogd()
                    }
                }

                Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                    when (scherm) {
                        Scherm.LOGIN -> LoginScherm(
                            gelukt = { scherm = Scherm.RADIO; startDienstAlsIngelogd() },
                        )
                        Scherm.RADIO -> RadioScherm(
                            toestand,
                            { scherm = Scherm.LOGIN },
                        )
                        Scherm.INSTELLINGEN -> InstellingenScherm(
                            toestand = toestand,
                            onTerug = { scherm = Scherm.RADIO },
                            onUitgelogd = { scherm = Scherm.LOGIN },
                        )
                    }
                }
            }
        }
    }

    private fun vraagPermissies() {
        // Alleen de permissies die nog niet verleend zijn komen in de wachtrij.
        val lijst = mutableListOf(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            lijst.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Added after the foreground location permissions, because Android only grants
            // background location once foreground location is held.
            lijst.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
        // Cleared first, so a second call does not queue the same permission twice.
        teVragen.clear()
        for (p in lijst) if (ContextCompat.checkSelfPermission(this, p) !=
            PackageManager.PERMISSION_GRANTED) teVragen.add(p)
        volgendePermissie()
    }

    private fun volgendePermissie() {
        // Skips entries that became granted while waiting, for example through an earlier answer
        // covering the same group.
        while (teVragen.isNotEmpty() && ContextCompat.checkSelfPermission(
                this, teVragen.first()) == PackageManager.PERMISSION_GRANTED) teVragen.removeFirst()
        if (teVragen.isEmpty()) { naSpeciaal(); return }
        // Removed before launching, so the callback sees only what remains. If launch throws, the
        // rest of the queue is dropped and the flow goes straight to naSpeciaal.
        runCatching { enkelePermissie.launch(teVragen.removeFirst()) }.onFailure { naSpeciaal() }
    }

    private fun naSpeciaal() {
        // Na de gewone permissies: dienst starten en om een batterij-uitzondering vragen;
        // is die er al, dan door naar de overlay-toestemming.
        startDienstAlsIngelogd()
        val pm = getSystemService(PowerManager::class.java)
        if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
            runCatching { startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName"))) }
            // Returns after opening the battery dialog, so the overlay request does not start in
            // the same pass.
            return
        }
        vraagOverlay()
    }

    /** Start de dienst als er ingelogd is. */
    private fun startDienstAlsIngelogd() {
        // Does nothing when not logged in, so it can be called from every step of the flow.
        if (Instellingen(this).ingelogd()) PortoDienst.start(this)
    }

    /**
     * Keep-screen-on is re-read on every resume, so a changed setting applies when returning to
     * the app.
     */
    override fun onResume() { super.onResume(); staatVoor = true
        if (Instellingen(this).schermAan) window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        volledigScherm(); kiosk(); runCatching { Toegankelijkheid.zetAan(this) } }

    /** Verbergt de statusbalk en navigatie. Vóór Android 11 kan het systeem ze
     *  opnieuw tonen; daarom luisteren we ernaar en verbergen we ze na korte tijd weer. */
    private fun volledigScherm() {
        runCatching {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val ctl = WindowInsetsControllerCompat(window, window.decorView)
            // A swipe shows the bars only temporarily; they hide again by themselves.
            ctl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            ctl.hide(WindowInsetsCompat.Type.systemBars())
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                @Suppress("DEPRECATION")
                window.decorView.setOnSystemUiVisibilityChangeListener { vis ->
                    if (vis and android.view.View.SYSTEM_UI_FLAG_FULLSCREEN == 0)
                        window.decorView.postDelayed({ runCatching {
                            WindowInsetsControllerCompat(window, window.decorView)
                                .hide(WindowInsetsCompat.Type.systemBars()) } }, 300)
                }
            }
        }
    }

    /** Tijdstip van de laatste gebruikersinteractie, doorgegeven aan [PortoDienst]. */
    override fun onUserInteraction() { super.onUserInteraction()
        // elapsedRealtime is monotonic and counts deep sleep, so clock changes do not affect it.
        PortoDienst.laatsteInteractie = SystemClock.elapsedRealtime() }

    /** Buiten beeld: alle ingedrukte knoppen loslaten. */
    override fun onPause() { super.onPause(); staatVoor = false; Knoppen.allesLos() }

    /** Zet de app vast (lock task) als de voorgrondwacht aanstaat. Als device owner
     *  worden ook het vergrendelscherm en de statusbalk uitgeschakeld. */
    private fun kiosk() {
        if (!Instellingen(this).voorgrondwacht) return
        val dpm = getSystemService(DevicePolicyManager::class.java) ?: return
        // Failures such as a SecurityException are ignored; the app then just stays unlocked.
        runCatching {
            if (dpm.isDeviceOwnerApp(packageName)) {
                val admin = ComponentName(this, Beheerder::class.java)
                // The package must be whitelisted before startLockTask, otherwise the system only
                // pins the screen.
                dpm.setLockTaskPackages(admin, arrayOf(packageName))
                dpm.setKeyguardDisabled(admin, true)
                dpm.setStatusBarDisabled(admin, true)
                startLockTask()
            } else if (dpm.isLockTaskPermitted(packageName)) {
                startLockTask()
            }
        }
    }

    /**
     * The next step always follows at once, whether or not the settings screen was opened.
     */
    fun vraagOverlay() { if (!Settings.canDrawOverlays(this)) runCatching {
        startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName"))) }
        vraagInstalleren() }

    fun vraagInstalleren() { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        !packageManager.canRequestPackageInstalls()) runCatching { startActivity(Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))) }
        vraagToegankelijkheid() }

    /** Zet de toegankelijkheidsdienst aan; lukt dat niet, dan worden de
     *  toegankelijkheidsinstellingen geopend. */
    fun vraagToegankelijkheid() {
        if (Toegankelijkheid.zetAan(this)) return
        runCatching { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
    }

    /**
     * When Knoppen.toets handles the key, true is returned and the system never sees it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        Knoppen.toets(event, "activity") || super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        Knoppen.toets(event, "activity") || super.onKeyUp(keyCode, event)

    // Bij focusverlies alle knoppen loslaten, anders opnieuw volledig scherm.
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) Knoppen.allesLos() else volledigScherm() }
}

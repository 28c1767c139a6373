package nl.ralbelia.protrxptt.spraak

import android.content.Context
import android.media.AudioAttributes
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Spreekt tekst hardop in de telefoontaal via de Android spraakmotor.
 * Berichten worden op de wachtrij gezet tot de motor klaar is, zodat het
 * eerste bericht niet verloren gaat.
 */
class Spraak(ctx: Context) {

    private val hoofd = Handler(Looper.getMainLooper())
    private var tts: TextToSpeech? = null
    private val wachtend = mutableListOf<String>()
    @Volatile private var klaar = false
    private var kanaalTaak: Runnable? = null

    init {
        tts = TextToSpeech(ctx.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                val taal = Locale.getDefault()
                // The listener reads tts through ?. because it may run after sluit() has set the
                // field to null.
                val res = tts?.setLanguage(taal) ?: TextToSpeech.ERROR
                if (res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts?.setLanguage(Locale.US)
                }
                tts?.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                // klaar must be true before the queue is drained, so zeg() speaks instead of
                // adding to wachtend while forEach is iterating over it.
                klaar = true
                synchronized(wachtend) {
                    wachtend.forEach { zeg(it) }
                    wachtend.clear()
                }
            }
        }
    }

    /** Spreekt [tekst] uit; onderbreekt een lopende zin als [onderbreek]. */
    fun zeg(tekst: String, onderbreek: Boolean = false) {
        // Queued texts lose onderbreek. They are replayed later with QUEUE_ADD, in arrival order.
        // Checked under the lock, so a text cannot be queued just after the queue was drained.
        synchronized(wachtend) {
            if (!klaar) {
                wachtend.add(tekst)
                return
            }
        }
        tts?.speak(tekst, if (onderbreek) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, "p" + System.nanoTime())
        // Korte stilte van een halve seconde na elke zin.
        tts?.playSilentUtterance(500, TextToSpeech.QUEUE_ADD, "s" + System.nanoTime())
    }

    /**
     * Noemt een kanaalwissel pas na een korte stilte, zodat bij gestapelde
     * wissels alleen het doelkanaal wordt voorgelezen en niet elk kanaal onderweg.
     */
    fun zegKanaal(naam: String, bezet: Boolean = false) {
        // Each call restarts the 900 ms wait. Switches at 0, 400 and 700 ms give a single
        // announcement, at 1600 ms, for the last channel.
        kanaalTaak?.let { hoofd.removeCallbacks(it) }
        // This is spoken with onderbreek set to true, so it cuts off any sentence still playing.
        val taak = Runnable { zeg(if (bezet) Teksten.t("kanaal_bezet", naam) else Teksten.t("kanaal", naam), true) }
        kanaalTaak = taak
        hoofd.postDelayed(taak, 900)
    }

    fun sluit() {
        tts?.stop()
        tts?.shutdown()
        tts = null
    }
}

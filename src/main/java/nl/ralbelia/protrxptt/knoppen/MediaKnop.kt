/*
 * Registers one app-wide MediaSession that claims media button presses and hands them to
 * Knoppen.toets, tagged "media". Skip and seek keys become an instant down/up pair when pressed;
 * all other keys pass through unchanged. The session is marked as playing and active before it is
 * stored. stop releases it so that a later start can build a new one.
 */
package nl.ralbelia.protrxptt.knoppen

import android.content.Context
import android.content.Intent
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.view.KeyEvent

/**
 * Vangt mediaknop-events op via een eigen [MediaSession] en stuurt ze door
 * naar [Knoppen].
 */
object MediaKnop {

    /**
     * Null until start succeeds. It is also the guard that makes repeated start calls do nothing.
     */
    private var sessie: MediaSession? = null

    fun start(ctx: Context) {
        if (sessie != null) return
        try {
            val sess = MediaSession(ctx.applicationContext, "protrxptt-ptt")
            sess.setFlags(
                MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
            )
            sess.setCallback(object : MediaSession.Callback() {
                override fun onMediaButtonEvent(intent: Intent): Boolean {
                    // An intent with no KeyEvent is left to the default Callback handling.
                    val ev = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                        ?: return super.onMediaButtonEvent(intent)
                    val code = ev.keyCode
                    if (code == KeyEvent.KEYCODE_MEDIA_NEXT ||
                        code == KeyEvent.KEYCODE_MEDIA_PREVIOUS ||
                        code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ||
                        code == KeyEvent.KEYCODE_MEDIA_REWIND) {
                        // Navigatieknoppen: bij DOWN meteen een DOWN/UP-paar doorsturen,
                        // de echte UP wordt genegeerd.
                        if (ev.action == KeyEvent.ACTION_DOWN) {
                            // Both synthetic events share one wall-clock timestamp and a repeat
                            // count of 0.
                            val eventTime = System.currentTimeMillis()
                            Knoppen.toets(
                                KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, code, 0),
                                "media"
                            )
                            Knoppen.toets(
                                KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, code, 0),
                                "media"
                            )
                        }
                        // The real UP is consumed here without forwarding, so each navigation
                        // press reaches Knoppen exactly once as a down/up pair.
                        return true
                    }
                    // Any other key, down or up, is forwarded as received and reported as handled.
                    Knoppen.toets(ev, "media")
                    return true
                }
            })
            // Sessie als spelend markeren.
            sess.setPlaybackState(
                PlaybackState.Builder()
                    .setActions(
                        PlaybackState.ACTION_PLAY_PAUSE or
                        PlaybackState.ACTION_PLAY or
                        PlaybackState.ACTION_PAUSE or
                        PlaybackState.ACTION_STOP
                    )
                    .setState(PlaybackState.STATE_PLAYING, 0L, 1.0f)
                    .build()
            )
            sess.isActive = true
            // The session is stored only after activation. If any earlier step throws, sessie
            // stays null and the next start tries again.
            sessie = sess
        } catch (_: Throwable) {
            // Lukt dit op een toestel niet, dan blijft er geen mediasessie actief.
        }
    }

    fun stop() {
        // Errors while deactivating or releasing are swallowed, and the reference is cleared
        // regardless.
        try { sessie?.isActive = false; sessie?.release() } catch (_: Throwable) {}
        sessie = null
    }
}

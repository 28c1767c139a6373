// Device stand-in (Robolectric host for the app): what the device lets a user hear and see besides the screen: speech, tones, LEDs.
package stubs.device

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator
import java.util.IdentityHashMap
import java.util.Locale

/**
 * The device's text-to-speech engine: binds each new TextToSpeech (calls its OnInitListener with SUCCESS, as the engine
 * service does once connected) and reports each sentence spoken ([poll], from the main thread).
 */
class Speech(private val report: (String) -> Unit = {}) {
    private val seen = IdentityHashMap<TextToSpeech, Int>()

    init { for (l in listOf(Locale.getDefault(), Locale("nl", "NL"), Locale.US, Locale.UK)) ShadowTextToSpeech.addLanguageAvailability(l) }

    fun poll() {
        val t = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
        val sh = shadowOf(t)
        if (!seen.containsKey(t)) {
            seen[t] = 0
            sh.onInitListener?.let { l -> Handler(Looper.getMainLooper()).post { if (!sh.isShutdown) l.onInit(TextToSpeech.SUCCESS) } }
        }
        val list = sh.spokenTextList
        val n = seen[t] ?: 0
        for (i in n until list.size) report("speech: \"${list[i]}\"")
        seen[t] = list.size
    }
}

/** Reports each ToneGenerator tone the app starts ([poll]). */
class Tones(private val report: (String) -> Unit = {}) {
    private var last: Any? = null
    /** Every tone played so far, as "NAME ms". */
    val played = ArrayList<String>()
    private val names: Map<Int, String> = ToneGenerator::class.java.fields
        .filter { it.name.startsWith("TONE_") && it.type == Int::class.javaPrimitiveType }
        .associate { it.getInt(null) to it.name.removePrefix("TONE_") }

    private fun name(type: Int) = names[type] ?: "tone $type"

    fun poll() {
        val all = ShadowToneGenerator.getPlayedTones()
        if (all.isEmpty() || all.last() === last) return
        // the shadow keeps a bounded list: the new tones are those after the last one seen
        val from = last?.let { l -> all.indexOfLast { it === l } + 1 } ?: 0
        for (i in from until all.size) {
            val t = all[i]
            val s = "${name(t.type())} ${t.duration().toMillis()} ms"
            played.add(s); report("tone: $s")
        }
        last = all.last()
    }
}

/** Reports each LED broadcast (greenled.on, com.intent.redled.off, ...) the app sends. */
class Leds(ctx: Context, private val report: (String) -> Unit = {}) {
    val actions = listOf("greenled.on", "greenled.off", "redled.on", "redled.off").flatMap { listOf(it, "com.intent.$it") } +
        listOf("com.intent.led.off", "android.intent.action.light.off", "android.led.ptt.turn_off", "com.android.action.wlstal.led.close")
    /** Every LED broadcast so far. */
    val seen = java.util.concurrent.CopyOnWriteArrayList<String>()
    /** Latest state per LED: "green" / "red" -> on. */
    val state = java.util.concurrent.ConcurrentHashMap<String, Boolean>()
    private val pending = ArrayList<String>()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            val a = i.action ?: return
            seen.add(a)
            Regex("(green|red)led\\.(on|off)$").find(a)?.let { state[it.groupValues[1]] = it.groupValues[2] == "on" }
            synchronized(pending) { pending.add(a) }
        }
    }

    init {
        val f = IntentFilter().apply { actions.forEach { addAction(it) } }
        ctx.registerReceiver(receiver, f, Context.RECEIVER_EXPORTED)
    }

    /** Reports the LED broadcasts received since the last call, on one line. */
    fun poll() {
        val batch = synchronized(pending) { pending.toList().also { pending.clear() } }
        if (batch.isNotEmpty()) report("led: ${batch.joinToString(" ")}")
    }
}

/** The notification shade: reports each notification of the app when it is posted or changes ("title — text"), and when it goes. */
class Notifications(ctx: Context, private val report: (String) -> Unit = {}) {
    private val nm = ctx.getSystemService(NotificationManager::class.java)
    private var shown = emptyMap<Int, String>()

    fun poll() {
        val now = nm.activeNotifications.associate { n ->
            n.id to listOfNotNull(n.notification.extras.getCharSequence(Notification.EXTRA_TITLE),
                n.notification.extras.getCharSequence(Notification.EXTRA_TEXT)).joinToString(" — ")
        }
        for ((id, text) in now) if (shown[id] != text) report("notification: $text")
        for (id in shown.keys - now.keys) report("notification: removed (${shown[id]})")
        shown = now
    }
}

/**
 * Reports changes of a value read by [read] (polled): the fields of a Kotlin data class (or any object) that changed,
 * briefly: lists as their size, long texts cut. Used for the app's visible state.
 */
class Changes(private val read: () -> Any?, private val report: (String) -> Unit = {}, private val skip: Set<String> = emptySet()) {
    private var before: Map<String, String>? = null

    private fun fields(o: Any): Map<String, String> {
        val m = LinkedHashMap<String, String>()
        for (f in o.javaClass.declaredFields) {
            if (java.lang.reflect.Modifier.isStatic(f.modifiers) || f.name in skip) continue
            f.isAccessible = true
            m[f.name] = brief(f.get(o))
        }
        return m
    }

    companion object {
        fun brief(v: Any?): String = when (v) {
            null -> "null"
            is String -> "\"" + (if (v.length > 40) v.take(37) + "..." else v) + "\""
            is Collection<*> -> "[" + v.size + "]"
            else -> v.toString().let { if (it.length > 40) it.take(37) + "..." else it }
        }
    }

    fun poll() {
        val v = read() ?: return
        val now = fields(v)
        val old = before
        before = now
        val changed = if (old == null) now.filter { it.value != "false" && it.value != "\"\"" && it.value != "[0]" && it.value != "null" }
                      else now.filter { old[it.key] != it.value }
        if (changed.isNotEmpty()) report("state: " + changed.entries.joinToString(" ") { "${it.key}=${it.value}" })
    }
}

// Device stand-in (Robolectric host for the app): the command lines that drive the device (one command a line, from standard input).
package stubs.device

import android.content.Intent
import android.view.KeyEvent
import java.io.File

/**
 * Runs one command line on [device] (main thread). [server] gets the text of "server ..." lines (the in-process
 * backend's console) and returns its answer, or null when no backend runs in this process. [state] reads the app's
 * visible state for "state" / "until state". See [HELP].
 */
class Console(
    private val device: Device,
    private val server: ((String) -> String?)? = null,
    private val state: (() -> Any?)? = null,
    private val say: (String) -> Unit = device.report,
) {
    var quit = false; private set

    companion object {
        val HELP = """
            |commands (one a line; "quoted words" keep spaces; # starts a comment):
            |  help                         this list
            |  png <file.png>               save a PNG of the screen
            |  screen                       list the texts and descriptions on screen
            |  tap <text> [after <label>]   tap the element showing <text> (or that content description) [the first after <label>]
            |  swipe up|down [<text>]       drag a finger up (to see what lies below) or down, on <text> or the scrolling part
            |  type <label> <text...>       put <text> into the field labelled <label> (quote a label with spaces)
            |  back | home | launch         back key; home key (app to background); launcher icon (app to front)
            |  allow | deny                 answer what the app asks (permission dialog or settings screen; start with --ask)
            |  key down|up <code> [scan]    hardware key through the activity's key dispatch (code: number or name, e.g. 26 or POWER)
            |  key press <code> [scan] [ms] key down, hold <ms> (default 100), key up
            |  broadcast <action> [name=int|text ...]   a broadcast (the handsets' PTT/SOS/knob broadcasts)
            |  media <code> | media down|up <code>      media button to the active MediaSession (e.g. media HEADSETHOOK)
            |  a11y down|up|press <code> [scan]         key through the app's accessibility service (onKeyEvent)
            |  mic <file.wav> | mic off      sound for the microphone (fed to the next/current recording) | silence
            |  speaker <file.wav> | speaker stop        record everything played (AudioTrack) into a WAV | write it
            |  gps <lat> <lon> [accuracy]   a GPS fix
            |  watch connect [address] | watch send <line> | watch disconnect   a Bluetooth watch (RFCOMM)
            |  network wifi|cellular|ethernet|none      a new default network (or loss of it)
            |  output [add|remove wired|bluetooth|speaker]   plug an audio device in or out (list them)
            |  service [stop]               the app's running services | stop them as the system does (not through the app)
            |  boot                         BOOT_COMPLETED broadcast
            |  alarms | alarms fire         list scheduled alarms | deliver the next one now (due ones are delivered anyway)
            |  update ok|fail               the package installer's result for the app's update session
            |  state                        the app's visible state (changes are printed as they happen)
            |  codecs                       the device's AMR codecs and the bytes that went through them
            |  wait <ms>                    let the device run for <ms> (real time)
            |  skip <ms>                    jump <ms> ahead (the app's clock runs through them at once; timers, alarms fire)
            |  until <text> [ms]            run until the screen shows <text> (default 15000 ms; fails the run if not)
            |  until state <field>=<value> [ms]         run until the app's state has that value
            |  server <text>                a line for the in-process backend's console (e.g. server wie)
            |  hide <prefix> | show <prefix>            stop / start printing lines that start so (e.g. hide led:)
            |  quit                         end (so does the end of standard input)
            |start options (run.sh --help): --fresh --state DIR --boot --no-backend --log --no-build --qualifiers Q --ask --owner
            """.trimMargin()

        /** Splits on blanks, keeping "quoted words" together. */
        fun words(s: String): List<String> {
            val out = ArrayList<String>(); val cur = StringBuilder(); var q = false; var any = false
            for (ch in s) when {
                ch == '"' -> { q = !q; any = true }
                ch.isWhitespace() && !q -> { if (any || cur.isNotEmpty()) out.add(cur.toString()); cur.clear(); any = false }
                else -> cur.append(ch)
            }
            if (any || cur.isNotEmpty()) out.add(cur.toString())
            return out
        }

        /** A key code from a number or a name (HEADSETHOOK, KEYCODE_HEADSETHOOK). */
        fun keyCode(s: String): Int = s.toIntOrNull() ?: KeyEvent.keyCodeFromString(if (s.startsWith("KEYCODE_")) s else "KEYCODE_${s.uppercase()}")
            .takeIf { it != KeyEvent.KEYCODE_UNKNOWN } ?: throw IllegalArgumentException("unknown key code '$s'")
    }

    /** Runs [line]; errors are reported, not thrown (except a failed "until", which ends the run). */
    fun run(line: String) {
        val l = line.trim()
        if (l.isEmpty() || l.startsWith("#")) return
        val w = words(l)
        val cmd = w[0].lowercase()
        val rest = l.substring(w[0].length).trim()
        try {
            exec(cmd, w, rest)
        } catch (e: UntilFailed) {
            throw e
        } catch (e: Exception) {
            say("error: $cmd: ${e.message ?: e}")
        }
    }

    class UntilFailed(msg: String) : RuntimeException(msg)

    private fun exec(cmd: String, w: List<String>, rest: String) {
        fun arg(i: Int) = w.getOrNull(i) ?: throw IllegalArgumentException("missing argument; see help")
        when (cmd) {
            "help", "?" -> HELP.lines().forEach { say(it) }
            "quit", "exit" -> quit = true
            "hide" -> { Out.hidden.add(rest); say("output: lines starting '$rest' hidden") }
            "show" -> { Out.hidden.remove(rest); say("output: lines starting '$rest' shown") }
            "png" -> { val f = File(arg(1)); say("screen: saved ${f.path} (${device.screen.png(f)})") }
            "screen" -> say("screen: " + device.screen.elements().joinToString(" | ") { e -> e.label.replace("\n", " ") + if (!e.enabled) " (disabled)" else "" })
            "tap" -> {
                // A real touchscreen would deliver this tap to whatever window is in front, such
                // as the home screen. Here a tap made while the app is in the background reaches
                // no window at all and only prints a note.
                if (!device.isInFront) { say("screen: the app is not in front; launch brings it back"); return }
                val ws = words(rest); val i = ws.indexOf("after"); val t = ws.joinToString(" ")
                val (text, label) = if (i in 1 until ws.size - 1) ws.take(i).joinToString(" ") to ws.drop(i + 1).joinToString(" ") else t to null
                val e = (if (label != null) device.screen.tap(text, label) else null) ?: device.screen.tap(t)
                    ?: throw IllegalArgumentException("nothing on screen shows '$text'" + if (label != null) " after '$label'" else "")
                say("screen: tapped $e") }
            "swipe" -> {
                // As with tap, a drag made while the app is in the background is dropped instead
                // of reaching the window in front, as a real touchscreen's would.
                if (!device.isInFront) { say("screen: the app is not in front; launch brings it back"); return }
                val up = when (arg(1).lowercase()) { "up" -> true; "down" -> false; else -> throw IllegalArgumentException("swipe up|down [<text>]") }
                say("screen: swiped ${arg(1)} from ${device.screen.swipe(up, words(rest).drop(1).joinToString(" ").ifEmpty { null })}")
            }
            "allow", "deny" -> say("system: " + device.permissions.answer(cmd == "allow"))
            "type" -> {
                val label = arg(1)
                val text = rest.trim().let { r -> if (r.startsWith("\"")) r.substring(r.indexOf('"', 1) + 1) else r.substring(label.length) }.trim()
                val t = if (text.length >= 2 && text.startsWith("\"") && text.endsWith("\"")) text.substring(1, text.length - 1) else text
                if (!device.screen.type(label, t)) throw IllegalArgumentException("no text field labelled '$label'")
                say("screen: typed ${if (label.contains("wacht", true) || label.contains("pass", true)) "*".repeat(t.length) else "'$t'"} into '$label'")
            }
            "back" -> { device.back(); say("key: BACK") }
            "home" -> { device.home(); if (!device.locked) say("key: HOME (app in background)") }
            "launch", "open" -> { device.launch(); say("launcher: app in front") }
            "key" -> {
                val code = keyCode(arg(2)); val scan = w.getOrNull(3)?.toInt() ?: 0
                if (!device.isInFront) { say("key: the app is not in front (the key goes to the home screen); launch brings it back"); return }
                when (arg(1).lowercase()) {
                    "down", "up" -> say("key: ${KeyEvent.keyCodeToString(code)} ${arg(1)}${if (scan > 0) " scan $scan" else ""} -> ${if (device.screen.key(arg(1) == "down", code, scan)) "handled" else "not handled"}")
                    "press" -> {
                        val d = device.screen.key(true, code, scan); MainLoop.realTime(w.getOrNull(4)?.toLong() ?: 100)
                        val u = device.screen.key(false, code, scan)
                        say("key: ${KeyEvent.keyCodeToString(code)} pressed -> ${if (d || u) "handled" else "not handled"}")
                    }
                    else -> throw IllegalArgumentException("key down|up|press <code> [scan]")
                }
            }
            "broadcast" -> {
                val i = Intent(arg(1))
                for (kv in w.drop(2)) {
                    val k = kv.substringBefore('='); val v = kv.substringAfter('=', "")
                    v.toIntOrNull()?.let { i.putExtra(k, it) } ?: i.putExtra(k, v)
                }
                device.broadcast(i); say("broadcast: ${i.action}${if (w.size > 2) " " + w.drop(2).joinToString(" ") else ""}")
            }
            "media" -> {
                val ok = when (arg(1).lowercase()) {
                    "down" -> MediaButtons.send(keyCode(arg(2)), KeyEvent.ACTION_DOWN)
                    "up" -> MediaButtons.send(keyCode(arg(2)), KeyEvent.ACTION_UP)
                    else -> MediaButtons.press(keyCode(arg(1)))
                }
                say(if (ok) "media: ${w.drop(1).joinToString(" ")} sent to the active media session" else "media: no active media session")
            }
            "a11y" -> {
                val code = keyCode(arg(2)); val scan = w.getOrNull(3)?.toInt() ?: 0
                val res = when (arg(1).lowercase()) {
                    "down" -> device.accessibilityKey(true, code, scan)
                    "up" -> device.accessibilityKey(false, code, scan)
                    "press" -> device.accessibilityKey(true, code, scan)?.also { MainLoop.realTime(100); device.accessibilityKey(false, code, scan) }
                    else -> throw IllegalArgumentException("a11y down|up|press <code> [scan]")
                }
                say(if (res == null) "a11y: no accessibility service of the app is enabled" else "a11y: ${KeyEvent.keyCodeToString(code)} ${arg(1)} -> ${if (res) "consumed" else "not consumed"}")
            }
            "mic" -> if (arg(1) == "off") { Mic.silence(); say("mic: silence") } else {
                val p = Mic.play(File(rest)); say("mic: ${File(rest).name} queued (${"%.2f".format(p.seconds)} s at ${p.rate} Hz)")
            }
            "speaker" -> if (arg(1) == "stop") say("speaker: " + (Speaker.stop()?.let { "saved $it" } ?: "not recording"))
                         else { Speaker.record(File(rest)); say("speaker: recording into $rest") }
            "gps" -> { device.gps(arg(1).toDouble(), arg(2).toDouble(), w.getOrNull(3)?.toFloat() ?: 5f); say("gps: fix ${arg(1)}, ${arg(2)}") }
            "watch" -> when (arg(1).lowercase()) {
                "connect" -> if (!Watch.connect(w.getOrNull(2) ?: "F0:0D:00:00:00:01")) say("watch: the app listens on no RFCOMM service")
                "send" -> { val t = rest.trim().substring(4).trim(); if (Watch.send(t)) say("watch > $t") else say("watch: not connected") }
                "disconnect" -> { Watch.disconnect(); say("watch: disconnected") }
                else -> throw IllegalArgumentException("watch connect|send|disconnect")
            }
            "network" -> say("network: " + device.network(arg(1).lowercase()))
            "output" -> say("output: " + if (w.size < 3) AudioDevices.list()
                else AudioDevices.change(arg(2).lowercase(), when (arg(1).lowercase()) { "add" -> true; "remove" -> false
                    else -> throw IllegalArgumentException("output add|remove wired|bluetooth|speaker") }))
            "service" -> if (w.getOrNull(1) == "stop") device.services.stopAll("stopped by the system")
                         else say("service: " + device.services.names.joinToString { it.substringAfterLast('.') }.ifEmpty { "none running" })
            "boot" -> { device.bootCompleted(); say("system: BOOT_COMPLETED sent") }
            "alarms" -> if (w.getOrNull(1) == "fire") { if (!device.alarms.fireNext()) say("alarms: none scheduled") }
                        else device.alarms.scheduled.let { a -> say("alarms: " + if (a.isEmpty()) "none scheduled" else a.joinToString("; ") { device.alarms.describe(it) }) }
            "codecs" -> say("codecs: ${DeviceCodecs.listed().joinToString()}; through: ${DeviceCodecs.bytesThrough.entries.sortedBy { it.key }.joinToString { "${it.key} ${it.value} bytes" }.ifEmpty { "nothing yet" }}")
            "update" -> say("update: " + device.installResult(arg(1) == "ok"))
            "state" -> say("state: " + (state?.invoke()?.let { s -> s.javaClass.declaredFields.filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) }
                .joinToString(" ") { f -> f.isAccessible = true; "${f.name}=${Changes.brief(f.get(s))}" } } ?: "unknown"))
            "wait", "sleep" -> MainLoop.realTime(arg(1).toLong())
            "skip" -> { val t0 = MainLoop.wallNanos(); MainLoop.skip(arg(1).toLong()); say("clock: skipped ${arg(1)} ms (took ${(MainLoop.wallNanos() - t0) / 1_000_000} ms)") }
            "until" -> {
                if (arg(1) == "state") {
                    val (k, v) = arg(2).split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                    val ms = w.getOrNull(3)?.toLong() ?: 15000
                    fun value(): String? = state?.invoke()?.let { s -> runCatching { s.javaClass.getDeclaredField(k).apply { isAccessible = true }.get(s)?.toString() }.getOrNull() }
                    if (!MainLoop.realTime(ms) { value() == v }) throw UntilFailed("state $k is '${value()}', not '$v', after $ms ms")
                    say("until: state $k=$v")
                } else {
                    val ms = w.last().toLongOrNull()?.takeIf { w.size > 2 } ?: 15000
                    val t = (if (w.size > 2 && w.last().toLongOrNull() != null) w.drop(1).dropLast(1) else w.drop(1)).joinToString(" ")
                    if (!MainLoop.realTime(ms) { runCatching { device.screen.find(t) != null }.getOrDefault(false) })
                        throw UntilFailed("the screen does not show '$t' after $ms ms")
                    say("until: screen shows '$t'")
                }
            }
            "server" -> {
                val s = server ?: throw IllegalArgumentException("the backend runs in another process: use its console")
                s(rest)?.takeIf { it.isNotEmpty() }?.lines()?.forEach { say("server: $it") }
            }
            else -> say("error: unknown command '$cmd' (help lists them)")
        }
    }
}
